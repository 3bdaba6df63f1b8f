/*
 * Keeps a PDF string as raw bytes with a hex flag: the text constructor picks the encoding,
 * getText undoes it by the leading mark, and writeTo encrypts when given an encryptor, then writes
 * the bytes as hex or as an escaped literal. equals and hashCode compare only the bytes, so the
 * hex flag does not affect them.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A string, literal or hexadecimal. Text that fits in one byte a char is stored as ISO-8859-1,
 * other text (or any text when unicode is asked for) as UTF-16BE with a byte order mark.
 */
public class PdfString extends PdfResolvedObject {

    /**
     * The unencrypted bytes. getBytes returns this array itself, and the byte[] constructor stores
     * the caller's array.
     */
    private final byte[] bytes;
    private final boolean hex;

    public PdfString(String text) {
        this(text, false);
    }

    public PdfString(String text, boolean unicode) {
        boolean wide = unicode;
        // The scan stops at the first char above 255, and does not run when unicode is true:
        // "café" stays one byte a char, while "€" (U+20AC) forces UTF-16BE.
        for (int i = 0; i < text.length() && !wide; i++) {
            wide = text.charAt(i) > 255;
        }
        if (wide) {
            byte[] utf = text.getBytes(StandardCharsets.UTF_16BE);
            bytes = new byte[utf.length + 2];
            // The FE FF mark is what getText checks for to choose UTF-16BE.
            bytes[0] = (byte) 0xFE;
            bytes[1] = (byte) 0xFF;
            System.arraycopy(utf, 0, bytes, 2, utf.length);
        } else {
            bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        hex = false;
    }

    public PdfString(byte[] bytes, boolean hex) {
        this.bytes = bytes;
        this.hex = hex;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getText() {
        if (bytes.length >= 2 && (bytes[0] & 255) == 0xFE && (bytes[1] & 255) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        // An EF BB BF prefix is decoded as UTF-8; the text constructor never writes this prefix.
        if (bytes.length >= 3 && (bytes[0] & 255) == 0xEF && (bytes[1] & 255) == 0xBB && (bytes[2] & 255) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public int getType() {
        return 4;
    }

    /**
     * Encrypted strings are binary and always written in hex form.
     */
    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        // The object's number and generation are passed to the encryptor; encrypted output always
        // takes the hex branch below.
        byte[] b = enc != null ? enc.encrypt(bytes, number, generation) : bytes;
        StringBuilder sb = new StringBuilder();
        if (hex || enc != null) {
            sb.append('<').append(PdfUtil.toHex(b)).append('>');
        } else {
            sb.append('(');
            for (byte x : b) {
                char c = (char) (x & 255);
                // Parentheses and backslash are escaped so the literal's delimiters stay balanced;
                // CR and LF become \r and \n, and other bytes pass unchanged.
                if (c == '(' || c == ')' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\r') {
                    sb.append("\\r");
                } else if (c == '\n') {
                    sb.append("\\n");
                } else {
                    sb.append(c);
                }
            }
            sb.append(')');
        }
        out.write(latin1(sb.toString()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfString && Arrays.equals(((PdfString) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
