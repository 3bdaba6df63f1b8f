package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The null object, as it appears in arrays (a null dictionary value is an absent entry).
 */
public class PdfNull extends PdfResolvedObject {

    public int getType() {
        return 5;
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        out.write(latin1("null"));
    }

    @Override
    public boolean equals(Object o) {
        // Every null equals every other, so hashCode returns one constant.
        return o instanceof PdfNull;
    }

    @Override
    public int hashCode() {
        return 5;
    }
}
