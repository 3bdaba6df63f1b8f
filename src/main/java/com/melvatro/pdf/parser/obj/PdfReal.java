/*
 * Wraps a float and writes it as a PDF real in plain decimal form; equals and hashCode work on
 * Float.compare and Float.hashCode.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

public class PdfReal extends PdfResolvedObject {

    public float value;

    public PdfReal(float value) {
        this.value = value;
    }

    public int getType() {
        return 6;
    }

    /**
     * Fixed-point form: PDF has no exponent notation (1.0E-5 is written 0.00001).
     */
    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        String s;
        // NaN and the infinities have no PDF form, so 0 is written.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            s = "0";
        } else if (value == (long) value) {
            s = Long.toString((long) value);
        } else {
            // Float.toString gives the shortest decimal that reads back to the float (0.1f is
            // "0.1"); toPlainString turns 1.0E-5 into 0.00001.
            s = new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
        }
        out.write(latin1(s));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfReal && Float.compare(((PdfReal) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }
}
