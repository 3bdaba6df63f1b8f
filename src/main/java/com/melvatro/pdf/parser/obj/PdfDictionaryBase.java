/*
 * Keeps a PDF dictionary as an insertion-ordered key map, so entries are written in the order they
 * were first put. Besides storage, it resolves entries through a store, re-parents /Next chains,
 * walks /Pages trees down to their PdfPage leaves, and writes the form << /Key value ... >>, with
 * keys never passed to the encryptor.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dictionary behaviour. get/getEntry return entries as stored (references unresolved);
 * put, putEntry, setEntry and set all store into {@code entries}, and only put is meant to be
 * overridden (a null value removes the key).
 */
public abstract class PdfDictionaryBase extends PdfResolvedObject {

    /**
     * LinkedHashMap: replacing a key keeps its original position.
     */
    public Map<String, PdfObject> entries = new LinkedHashMap<>();

    protected PdfDictionaryBase(PdfWriter writer) {
        super(writer);
    }

    public int getType() {
        return 10;
    }

    public PdfObject get(String key) {
        return entries.get(key);
    }

    public PdfObject getEntry(String key) {
        return entries.get(key);
    }

    public void put(String key, PdfObject value) {
        set(key, value);
    }

    public void putEntry(String key, PdfObject value) {
        set(key, value);
    }

    public void setEntry(String key, PdfObject value) {
        set(key, value);
    }

    public void set(String key, PdfObject value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    /**
     * The entry with references followed.
     */
    public PdfObject getResolved(String key) throws PdfException {
        PdfObject value = entries.get(key);
        // A reference is resolved by the store that owns its target, which may differ from this
        // dictionary's store; direct values, and null for a missing key, come back unchanged.
        return value instanceof PdfReference ? ((PdfReference) value).target.store.resolve(value) : value;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Copies other's entries; without replace, keys already present keep their values.
     */
    public void putAll(PdfDictionaryBase other, boolean replace) {
        for (Map.Entry<String, PdfObject> e : other.entries.entrySet()) {
            // Values are shared, not copied, so the same objects end up in both dictionaries.
            if (replace || !entries.containsKey(e.getKey())) {
                entries.put(e.getKey(), e.getValue());
            }
        }
    }

    public Collection<PdfObject> getValues() {
        return entries.values();
    }

    /**
     * The entry resolved through the owner's store when it is a dictionary, else null.
     */
    public PdfDictionaryBase getDictionary(PdfDocument owner, String key) throws PdfException {
        // Streams are dictionaries here too, so a stream entry is returned as well; a missing key
        // passes null to resolve.
        PdfObject value = owner.store.resolve(entries.get(key));
        return value instanceof PdfDictionaryBase ? (PdfDictionaryBase) value : null;
    }

    /**
     * Sets /Parent on firstChild and every item after it in its /Next chain.
     */
    public void adoptChildren(PdfDictionaryBase firstChild, PdfReference parent, PdfDocument owner) throws PdfException {
        Set<PdfDictionaryBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        PdfDictionaryBase item = firstChild;
        // The identity set ends the walk when a /Next chain loops back, so each item is set once.
        while (item != null && seen.add(item)) {
            item.put("Parent", parent);
            PdfObject next = owner.store.resolve(item.get("Next"));
            // The chain ends at a missing /Next or at one that does not resolve to a dictionary.
            item = next instanceof PdfDictionaryBase ? (PdfDictionaryBase) next : null;
        }
    }

    /**
     * All /Page leaves below this /Pages node, in order.
     */
    public Collection collectPages() throws PdfException {
        List<PdfPage> pages = new ArrayList<>();
        collectPages(pages, Collections.newSetFromMap(new IdentityHashMap<>()));
        return pages;
    }

    private void collectPages(List<PdfPage> pages, Set<PdfDictionaryBase> seen) throws PdfException {
        // Resolves through this node's own store, not a document passed in.
        PdfObject kids = store.resolve(get("Kids"));
        // A node without a /Kids array adds nothing; because the seen check comes second, only
        // nodes with kids are recorded.
        if (!(kids instanceof PdfArray) || !seen.add(this)) {
            return;
        }
        for (PdfObject ref : ((PdfArray) kids).items) {
            PdfObject kid = store.resolve(ref);
            // PdfPage kids are leaves and are not descended into; other dictionaries are walked
            // depth first as intermediate nodes, and anything else is skipped.
            if (kid instanceof PdfPage) {
                pages.add((PdfPage) kid);
            } else if (kid instanceof PdfDictionaryBase) {
                ((PdfDictionaryBase) kid).collectPages(pages, seen);
            }
        }
    }

    @Override
    protected void mapReferences(HashMap refs, Set<PdfObjectId> visited) throws PdfParseException {
        for (PdfObject value : entries.values()) {
            value.mapReferences(refs, visited);
        }
    }

    protected void writeTo(OutputStream out, PdfEncryption.Encryptor enc, int number, int generation)
            throws IOException {
        writeEntries(out, entries, enc, number, generation);
    }

    static void writeEntries(OutputStream out, Map<String, PdfObject> map, PdfEncryption.Encryptor enc,
                             int number, int generation) throws IOException {
        out.write(latin1("<<"));
        for (Map.Entry<String, PdfObject> e : map.entrySet()) {
            // Keys go out as names with no encryptor, so only values, such as strings inside them,
            // are encrypted with the object's number and generation.
            new PdfName(e.getKey()).writeTo(out, null, 0, 0);
            out.write(' ');
            // No space follows a value, so entries run together, as in <</A 1/B 2>>.
            e.getValue().writeTo(out, enc, number, generation);
        }
        out.write(latin1(">>"));
    }

    @Override
    public boolean equals(Object o) {
        // The type codes must match, so a stream never equals a plain dictionary with the same
        // entries.
        return o instanceof PdfDictionaryBase && ((PdfDictionaryBase) o).getType() == getType()
                && ((PdfDictionaryBase) o).entries.equals(entries);
    }

    @Override
    public int hashCode() {
        // Only entries are hashed; equal objects have equal entries, so this stays consistent with
        // equals.
        return entries.hashCode();
    }
}
