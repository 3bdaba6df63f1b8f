package com.melvatro.pdf.parser.obj;

/**
 * Anything that can stand in a PDF object graph. The type codes are listed on PdfBaseObject.
 */
public interface PdfElement {

    /**
     * Fixed per class; dictionary equality compares it.
     */
    int getType();
}
