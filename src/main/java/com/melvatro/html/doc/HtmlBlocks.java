package com.melvatro.html.doc;

/**
 * Block-level constructs the renderers are told about.
 */
public class HtmlBlocks {
    /** A quotation block: its nesting depth and cite source. */
    public static class HtmlQuote {
        public int depth;
        public String cite;

        public HtmlQuote(int depth, String cite) {
            this.depth = depth;
            this.cite = cite;
        }
    }
}
