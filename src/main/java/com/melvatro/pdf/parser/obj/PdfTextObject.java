package com.melvatro.pdf.parser.obj;

/**
 * Content held as text (type 11), which PdfPage reads as page content; this reader and builder
 * make content streams (type 14) instead.
 */
public abstract class PdfTextObject extends PdfResolvedObject {

    /**
     * The content itself; getType gives 11 for this kind.
     */
    public String text;

    public int getType() {
        return 11;
    }
}
