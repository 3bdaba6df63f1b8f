/*
 * Holds a PDF integer, written in decimal through Integer.toString, so -5 becomes "-5"; it is
 * never encrypted, and the hash is the value itself, matching equals.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;

import java.io.IOException;
import java.io.OutputStream;

public class PdfInteger extends PdfResolvedObject {

    public int value;

    public PdfInteger(int value) {
        this.value = value;
    }

    public int getType() {
        return 7;
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        out.write(latin1(Integer.toString(value)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfInteger && ((PdfInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
