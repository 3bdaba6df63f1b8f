package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * An indirect reference. {@code target} and {@code id} are the referenced row of the object
 * table; two references are equal when they point at the same row.
 */
public class PdfReference extends PdfObject {

    public PdfObjectId target;

    /**
     * A reference to object n (generation 0) of the writer's store.
     */
    public PdfReference(int objectNumber, PdfWriter writer) {
        // The writer must be an ObjectStore; any other writer fails this cast.
        this(((ObjectStore) writer).getObjectId(objectNumber, 0), writer);
    }

    public PdfReference(PdfIndirectObject target, PdfWriter writer) {
        super(writer);
        // id and objectNumber mirror the target, so inherited code sees the same row.
        this.target = (PdfObjectId) target;
        this.id = this.target;
        this.objectNumber = this.target.number;
    }

    public int getType() {
        return 2;
    }

    /**
     * A reference is always written in place; a target that is not written gives null. A
     * negative number asks for the source form (toString).
     */
    @Override
    public void write(PdfOutput out, PdfDocument document, HashMap<Integer, Long> offsets,
                      PdfEncryption.Encryptor enc) throws IOException {
        writeTo(out, enc, 0, 0);
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        if (number < 0) {
            out.write(latin1(toString()));
        } else {
            // A positive newNumber marks a target with a place in the output. Any other target is
            // written as null, so no reference points at an unwritten object.
            out.write(latin1(target.newNumber > 0 ? target + " R" : "null"));
        }
    }

    @Override
    public String toString() {
        // Store numbers, unlike PdfObjectId.toString, which gives the output numbers.
        return target.number + " " + target.generation + " R";
    }

    @Override
    protected void mapReferences(HashMap refs, Set<PdfObjectId> visited) throws PdfParseException {
        // refs maps a row to the reference replacing it; target, id and objectNumber all move to
        // the new row.
        PdfReference mapped = (PdfReference) refs.get(target);
        if (mapped != null) {
            target = mapped.target;
            id = target;
            objectNumber = target.number;
        }
        // Each row is walked once, so reference cycles end.
        if (visited.add(target)) {
            PdfObject obj = target.store.getObject(target, false);
            if (obj != null) {
                obj.mapReferences(refs, visited);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // The row's identity, not its numbers: equal numbers in two stores stay distinct. hashCode
        // uses the identity hash to match.
        return o instanceof PdfReference && ((PdfReference) o).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }

    /**
     * The first and last item of one level of a linked list (outline items).
     */
    public static class Span {
        public PdfReference first;
        public PdfReference last;

        public Span(PdfReference first, PdfReference last) {
            this.first = first;
            this.last = last;
        }
    }
}
