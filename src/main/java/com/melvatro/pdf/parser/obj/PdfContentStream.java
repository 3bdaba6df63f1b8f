/*
 * Writes a stream object: pending text is appended to the byte content, content with no filter is
 * deflated, the result is encrypted when an encryptor is given, and /Length is set to the final
 * byte count.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfUtil;
import com.melvatro.pdf.parser.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stream: its dictionary entries plus content. {@code buffer} holds pending text that flush
 * moves into {@code data}. Content without a /Filter is written Flate-compressed unless the
 * stream was created finished (its data is then written as given).
 */
public class PdfContentStream extends PdfDictionary {

    public byte[] data;
    public StringBuilder buffer;
    public boolean finished;

    public PdfContentStream(PdfWriter writer) {
        super(writer);
    }

    public PdfContentStream(PdfWriter writer, boolean finished) {
        super(writer);
        this.finished = finished;
    }

    public int getType() {
        return 14;
    }

    public void flush(PdfDocument document) {
        if (buffer != null && buffer.length() > 0) {
            // Text is encoded as ISO-8859-1, one byte per character; characters above 255 become
            // '?'.
            data = concat(data, buffer.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        // Clearing the buffer keeps a repeated flush from appending the same text twice.
        buffer = null;
    }

    /**
     * The (filter-decoded, unless /Filter is still set) bytes to write.
     */
    protected byte[] content() {
        flush(null);
        return data == null ? new byte[0] : data;
    }

    static byte[] concat(byte[] a, byte[] b) {
        if (a == null || a.length == 0) {
            // When one side is empty, the other array itself is returned, not a copy.
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override
    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        byte[] body = content();
        // A copy, so the /Filter and /Length added for output never change the stored entries; an
        // existing /Length is replaced.
        Map<String, PdfObject> dict = new LinkedHashMap<>(entries);
        // Empty content is never compressed, and content whose dictionary already names a filter
        // is written unchanged.
        if (!finished && body.length > 0 && !dict.containsKey("Filter")) {
            body = PdfUtil.deflate(body);
            dict.put("Filter", new PdfName("FlateDecode"));
        }
        if (enc != null) {
            // Encryption follows compression, so /Length below is the size of the encrypted body.
            body = enc.encrypt(body, number, generation);
        }
        dict.put("Length", new PdfInteger(body.length));
        writeEntries(out, dict, enc, number, generation);
        out.write(latin1("\nstream\n"));
        out.write(body);
        out.write(latin1("\nendstream"));
    }

    @Override
    public boolean equals(Object o) {
        // Both sides flush pending text first, so the full content is compared.
        return super.equals(o) && java.util.Arrays.equals(((PdfContentStream) o).content(), content());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + java.util.Arrays.hashCode(content());
    }
}
