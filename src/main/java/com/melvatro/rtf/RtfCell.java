package com.melvatro.rtf;

import com.melvatro.fonts.FontSpec;
import com.melvatro.html.doc.Color;

/**
 * One cell of a table row written by RtfWriter.drawCells.
 */
public class RtfCell {

    /**
     * RtfWriter escapes it when written; null or empty writes nothing.
     */
    public String text;
    /** Width in layout units; 0 or less shares the row's free width equally. */
    public float width;
    /** A header cell: bold text; a row of header cells repeats on each page. */
    public boolean header;
    /** The text's font and colour; null keeps the current one. */
    public FontSpec font;
    public Color color;

    public RtfCell(String text, float width) {
        this.text = text;
        this.width = width;
    }
}
