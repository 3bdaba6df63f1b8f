/*
 * Holds a PDF boolean, written as the keyword true or false and never encrypted; equality and
 * hashing follow the value alone, so two instances with the same value match as map keys.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;

import java.io.IOException;
import java.io.OutputStream;

public class PdfBoolean extends PdfResolvedObject {

    public boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    public int getType() {
        return 1;
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        out.write(latin1(value ? "true" : "false"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfBoolean && ((PdfBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }
}
