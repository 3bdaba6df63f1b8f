/*
 * Reads the first object of the file from the first 1024 bytes and keeps it only when it is a
 * dictionary with a /Linearized entry; otherwise it rejects the file. The getters read /L and /P
 * from that dictionary.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionaryBase;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.stream.ByteSource;

/**
 * The linearization dictionary: the first object of a linearized file.
 */
public class Linearization {

    private final PdfDictionaryBase dictionary;

    public Linearization(ByteSource source, ObjectStore store) throws PdfParseException {
        // The scan covers at most the first 1024 bytes, or fewer for a shorter source. Base 0
        // leaves object numbers unshifted.
        PdfLexer lx = new PdfLexer(source.data, 0, Math.min(source.limit, 1024), store, 0);
        while (lx.pos < lx.end && !lx.startsWith("obj")) {
            lx.pos++;
        }
        // If no "obj" was found, pos is already at end, so readObject fails with an end-of-data
        // error.
        lx.pos += 3;
        PdfObject first = lx.readObject();
        if (!(first instanceof PdfDictionaryBase) || ((PdfDictionaryBase) first).get("Linearized") == null) {
            throw new PdfParseException("Not a linearized file");
        }
        dictionary = (PdfDictionaryBase) first;
    }

    /**
     * /L, the file length the linearization was made for.
     */
    public int getDeclaredLength() {
        PdfObject l = dictionary.get("L");
        // Gives -1 when /L is absent or not an integer.
        return l instanceof PdfInteger ? ((PdfInteger) l).value : -1;
    }

    /**
     * /P, the number of the first page (0 when absent).
     */
    public int getFirstPageNumber() throws PdfParseException {
        PdfObject p = dictionary.get("P");
        if (p != null && !(p instanceof PdfInteger)) {
            throw new PdfParseException("Bad first page number in the linearization dictionary");
        }
        return p == null ? 0 : ((PdfInteger) p).value;
    }
}
