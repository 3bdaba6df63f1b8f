package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Root of every PDF object. Type codes: 1 boolean, 2 reference, 3 name, 4 string, 5 null,
 * 6 real, 7 integer, 9 array, 10 dictionary, 11 text object, 14 stream.
 * <p>
 * {@code store} and {@code writer} are the same ObjectStore; {@code id} is the object's row in
 * that store (null for direct objects) and {@code objectNumber} is {@code id.number}.
 */
public abstract class PdfBaseObject implements PdfValue {

    public ObjectStore store;
    public ObjectStore writer;
    public PdfObjectId id;
    public int objectNumber;

    protected PdfBaseObject() {
    }

    protected PdfBaseObject(PdfWriter writer) {
        this.store = (ObjectStore) writer;
        this.writer = this.store;
    }

    public abstract int getType();

    /**
     * Writes the PDF syntax of this object (the body only, without "n g obj"). Strings and
     * stream data go through enc, keyed by the number and generation of the indirect object
     * they are written in.
     */
    protected abstract void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException;

    /**
     * Writes the object as "n g obj ... endobj" under its output number and records its offset.
     * The store's encryptor is used unless enc is given. The dictionary of the active encryptor
     * is skipped: the document writes it unencrypted after the other objects.
     */
    public void write(PdfOutput out, PdfDocument document, HashMap<Integer, Long> offsets,
                      PdfEncryption.Encryptor enc) throws IOException {
        PdfEncryption.Encryptor e = enc != null ? enc : store != null ? store.encryptor : null;
        if (id == null) {
            writeTo(out, e, 0, 0);
            return;
        }
        if (e != null && e.getDictionary() == this) {
            return;
        }
        offsets.put(id.newNumber, out.getPosition());
        out.write(latin1(id.newNumber + " " + id.newGeneration + " obj\n"));
        writeTo(out, e, id.newNumber, id.newGeneration);
        out.write(latin1("\nendobj\n"));
    }

    /**
     * Re-points every reference reachable from this object whose target is a key of refs to the
     * target of the mapped reference. Indirect objects are walked once each.
     */
    public void mapReferences(HashMap refs) throws PdfParseException {
        if (refs != null && !refs.isEmpty()) {
            mapReferences(refs, new HashSet<>());
        }
    }

    protected void mapReferences(HashMap refs, Set<PdfObjectId> visited) throws PdfParseException {
    }

    /**
     * The PDF source form, e.g. "/Link" for a name; references keep their numbers in the store.
     */
    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out, null, -1, 0);
        } catch (IOException e) {
            return super.toString();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
