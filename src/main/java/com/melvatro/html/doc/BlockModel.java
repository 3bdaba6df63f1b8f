package com.melvatro.html.doc;

/**
 * Pieces of a block that the flow renderers write as a unit: quote marks, labels and grid cells.
 */
public class BlockModel {

    public static class Item {

        /** The text of the piece. */
        public String text;
        /** Its width in layout units; 0 or less lets the writer choose. */
        public int width;

        /**
         * Neither value is checked; a width of 0 or below is kept as is.
         */
        public Item(String text, int width) {
            this.text = text;
            this.width = width;
        }
    }
}
