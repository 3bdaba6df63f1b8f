package com.melvatro.pdf.parser;

import java.io.OutputStream;

/**
 * An output that knows how many bytes have been written (the xref offsets).
 */
public abstract class PdfOutput extends OutputStream {

    /**
     * Bytes written so far; the writer reads this before each object to record its xref offset.
     */
    public abstract long getPosition();
}
