/*
 * Holds a PDF name without its slash and writes it with the slash, escaping each char outside
 * '!'..'~', each delimiter and '#' as '#' plus two hex digits; equals and hashCode follow the
 * stored string.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A name, held without its slash. Each char is one byte of the name; delimiters, white space and
 * bytes outside '!'..'~' are written as #xx.
 */
public class PdfName extends PdfResolvedObject {

    private final String name;

    public PdfName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return 3;
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        StringBuilder sb = new StringBuilder("/");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // '#' is escaped too, so a literal # is never read as the start of an escape: a space
            // (0x20) gives #20 and '#' gives #23.
            if (c < '!' || c > '~' || "()<>[]{}/%#".indexOf(c) >= 0) {
                // Character.forDigit yields lowercase digits, so '/' (0x2F) is written #2f.
                sb.append('#').append(Character.forDigit((c >> 4) & 15, 16)).append(Character.forDigit(c & 15, 16));
            } else {
                sb.append(c);
            }
        }
        out.write(latin1(sb.toString()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
