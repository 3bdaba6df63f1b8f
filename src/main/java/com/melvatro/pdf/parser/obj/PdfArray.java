/*
 * Holds an ordered PDF array whose items are direct values or references, written as
 * space-separated items in brackets and compared element by element. Besides list access, it
 * merges page-tree kids from another document and flattens name trees, resolving through that
 * document's store.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PdfArray extends PdfResolvedObject {

    /**
     * Items are stored as given, with references unresolved; the index methods below throw
     * IndexOutOfBoundsException for bad indexes.
     */
    public List<PdfObject> items = new ArrayList<>();

    public PdfArray(PdfWriter writer) {
        super(writer);
    }

    public int getType() {
        return 9;
    }

    /**
     * Appends one element; an array argument becomes a nested array.
     */
    public void add(PdfBaseObject value) {
        items.add((PdfObject) value);
    }

    public PdfObject get(int index) {
        return items.get(index);
    }

    public void set(int index, PdfObject value) {
        items.set(index, value);
    }

    public void insert(int index, PdfObject value) {
        items.add(index, value);
    }

    public void remove(int index) {
        items.remove(index);
    }

    public int size() {
        return items.size();
    }

    public void addAll(PdfArray other) {
        // Shares other's element objects instead of copying them.
        items.addAll(other.items);
    }

    /**
     * Moves the kids of the source's page tree node into this /Kids array, re-parented to
     * targetPages: after the existing kids when prepend is set (this document first), else before.
     */
    public void mergeKids(PdfReference sourcePages, PdfReference targetPages, PdfDocument source, boolean prepend)
            throws PdfException {
        PdfDictionaryBase node = (PdfDictionaryBase) source.store.resolve(sourcePages);
        // A missing node or /Kids leaves this array unchanged.
        PdfArray kids = node == null ? null : (PdfArray) source.store.resolve(node.get("Kids"));
        if (kids == null) {
            return;
        }
        // Pages are re-parented first; the entries moved are the source array's references as
        // stored, not the resolved pages.
        for (PdfObject kid : kids.items) {
            PdfObject page = source.store.resolve(kid);
            if (page instanceof PdfDictionaryBase) {
                ((PdfDictionaryBase) page).put("Parent", targetPages);
            }
        }
        // Index size() appends and 0 inserts at the front: with 2 existing kids and prepend set,
        // the source kids take positions 2 onward.
        items.addAll(prepend ? items.size() : 0, kids.items);
    }

    /**
     * Flattens the name tree whose kids this array holds into names (key, value pairs), each key
     * prefixed with sfx.
     */
    public void collectNames(PdfDocument owner, PdfArray names, String sfx) throws PdfException {
        for (PdfObject kidRef : items) {
            PdfObject kid = owner.store.resolve(kidRef);
            if (!(kid instanceof PdfDictionaryBase)) {
                continue;
            }
            PdfObject pairs = owner.store.resolve(((PdfDictionaryBase) kid).get("Names"));
            if (pairs instanceof PdfArray) {
                List<PdfObject> list = ((PdfArray) pairs).items;
                // Walks key/value pairs; a trailing odd entry is ignored, and a pair whose key
                // does not resolve to a string is dropped together with its value.
                for (int i = 0; i + 1 < list.size(); i += 2) {
                    PdfObject key = owner.store.resolve(list.get(i));
                    if (key instanceof PdfString) {
                        names.add(new PdfString(sfx + ((PdfString) key).getText()));
                        // The value is copied as stored, so a reference still points into the
                        // owner's store.
                        names.add(list.get(i + 1));
                    }
                }
            }
            // A node may carry both /Names and /Kids; deeper pairs are appended after this node's
            // own, keeping tree order.
            PdfObject sub = owner.store.resolve(((PdfDictionaryBase) kid).get("Kids"));
            if (sub instanceof PdfArray) {
                ((PdfArray) sub).collectNames(owner, names, sfx);
            }
        }
    }

    @Override
    protected void mapReferences(HashMap refs, Set<PdfObjectId> visited) throws PdfParseException {
        for (PdfObject item : items) {
            // Items share one visited set, so each indirect object is remapped once.
            item.mapReferences(refs, visited);
        }
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        out.write('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                // A space goes only between items, so the output is [1 2] with no padding inside
                // the brackets.
                out.write(' ');
            }
            items.get(i).writeTo(out, enc, number, generation);
        }
        out.write(']');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfArray && ((PdfArray) o).items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
