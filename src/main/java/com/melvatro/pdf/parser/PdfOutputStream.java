/*
 * Wraps another stream and counts every byte passed to either write method, so getPosition gives
 * the offset the next byte will have, measured from when wrapping began, as the xref table needs.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;

public class PdfOutputStream extends PdfOutput {

    private final OutputStream out;
    private long position;

    public PdfOutputStream(OutputStream out) {
        this.out = out;
    }

    public long getPosition() {
        return position;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
