package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.stream.ByteSource;

import java.nio.charset.StandardCharsets;

/**
 * A stream with three byte holders: {@code encodedData}, the content loaded from a file
 * (filter-decoded where the parser could decode it, the /Filter entry then removed);
 * {@code data}, content built in memory, written after encodedData; and {@code stream}, the
 * body as a source (decoded bytes for a parsed stream).
 */
public class PdfStream extends PdfContentStream {

    public byte[] encodedData;
    public boolean ctmApplied;
    public ByteSource stream;

    public PdfStream(PdfWriter writer) {
        super(writer);
    }

    /**
     * A stream with dict's entries and the body of source.
     */
    public PdfStream(PdfDictionary dict, ByteSource source) {
        super(dict.writer);
        // Copies the mappings, so later changes to dict do not reach this stream.
        entries.putAll(dict.entries);
        stream = source;
        // A copy of the source's first length bytes, not the source's own array.
        data = source.toByteArray();
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setText(String text) {
        data = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public void appendContent(String text) {
        data = concat(data, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    protected byte[] content() {
        // Loaded bytes come first, then the content built in memory.
        return concat(encodedData, super.content());
    }
}
