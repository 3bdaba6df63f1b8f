package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionaryBase;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObjectId;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.ByteSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The object table of one document: objects built in memory and, for a parsed file, the objects
 * of the file, loaded lazily through the cross-reference data (classic tables with /Prev, xref
 * streams and object streams). Parsed object numbers are shifted by the startN given to parse,
 * so the stores of two documents never share numbers.
 */
public class ObjectStore extends PdfWriter {

    /**
     * Keyed by store number, i.e. the file's number plus base for parsed objects.
     */
    public Map<Integer, PdfObjectId> objects = new HashMap<>();
    public PdfDictionaryBase trailer;
    public PdfEncryption.Encryptor encryptor;
    public int objectCount;

    private final ByteSource source;
    private final HashMap<Integer, PdfObject> loaded = new HashMap<>();
    /** number -> {offset} for objects at a file offset, {-1, container, index} in object streams */
    private final HashMap<Integer, int[]> locations = new HashMap<>();
    /** object stream number -> pairs of (file number, offset in the decoded data) */
    private final HashMap<Integer, int[]> streamIndex = new HashMap<>();
    /**
     * Decoded object stream data, cached per container together with its header in streamIndex.
     */
    private final HashMap<Integer, byte[]> streamData = new HashMap<>();
    private PdfEncryption.Encryptor decryptor;
    private int base;
    /** numbers set by the cross-reference sections read so far (only while parsing) */
    private Set<Integer> xrefNumbers;

    /**
     * A store over a file; parse reads its tables. suppressNotice is the caller's notice key,
     * which the store does not need.
     */
    public ObjectStore(ByteSource source, String suppressNotice) {
        this.source = source;
    }

    /**
     * A store for a new document: registers the catalog and info dictionary and builds the
     * trailer that points at them.
     */
    public ObjectStore(PdfDocument document, PdfDictionaryBase catalog, PdfDictionaryBase info) {
        this.source = null;
        add(catalog);
        add(info);
        trailer = new PdfDictionary(this);
        trailer.put("Root", new PdfReference(catalog.id, this));
        trailer.put("Info", new PdfReference(info.id, this));
    }

    /**
     * Registers obj under the next number (once: an object already registered here keeps its
     * number) and returns the number.
     */
    public int add(PdfObject obj) {
        // Re-adding the same object returns its existing number. The identity check on loaded
        // means an object registered in another store gets a new number here.
        if (obj.id != null && obj.id.store == this && loaded.get(obj.id.number) == obj) {
            return obj.id.number;
        }
        // Numbers start at 1, since objectCount starts at 0 and is incremented first.
        PdfObjectId id = new PdfObjectId(++objectCount, 0, this);
        id.used = true;
        objects.put(id.number, id);
        loaded.put(id.number, obj);
        obj.id = id;
        obj.objectNumber = id.number;
        obj.store = this;
        obj.writer = this;
        return id.number;
    }

    public int addObject(PdfObject obj) {
        return add(obj);
    }

    /**
     * The table entry for (number, generation). A number not in the table gives a free entry;
     * while the tables are read it is added, so an older section can still fill it in.
     */
    public PdfObjectId getObjectId(int number, int generation) {
        PdfObjectId id = objects.get(number);
        if (id == null) {
            id = new PdfObjectId(number, generation, this);
            // Outside parsing an unknown number is not stored, so looking up references never
            // grows the table.
            if (xrefNumbers != null) {
                objects.put(number, id);
            }
        }
        return id;
    }

    public PdfReference getReference(int number) {
        PdfObjectId id = objects.get(number);
        return id == null ? null : new PdfReference(id, this);
    }

    public int maxObjectNumber() {
        // One past the highest number in use.
        return objectCount + 1;
    }

    /**
     * The object of id, loaded from the file on first use; null when it cannot be loaded.
     * Every caller passes false for loadedOnly, which changes nothing.
     */
    public PdfObject getObject(PdfObjectId id, boolean loadedOnly) {
        if (id == null) {
            return null;
        }
        // An id of another store is loaded by that store.
        if (id.store != this) {
            return id.store.getObject(id, loadedOnly);
        }
        PdfObject obj = loaded.get(id.number);
        // A failed load is not cached, so every later call retries and warns again.
        if (obj == null && locations.containsKey(id.number)) {
            try {
                obj = load(id);
                loaded.put(id.number, obj);
            } catch (IOException | RuntimeException e) {
                // The warning shows the file's own number, with base taken off.
                PdfUtil.logWarning("Cannot read object " + (id.number - base) + ": " + e.getMessage());
            }
        }
        return obj;
    }

    /**
     * Follows references to the direct object; null for a missing or free object.
     */
    public PdfObject resolve(PdfObject obj) throws PdfException {
        // At most 32 hops, so a reference cycle ends. A chain that still ends on a reference gives
        // null.
        for (int i = 0; obj instanceof PdfReference && i < 32; i++) {
            PdfObjectId target = ((PdfReference) obj).target;
            obj = target.store.getObject(target, false);
        }
        return obj instanceof PdfReference ? null : obj;
    }

    /**
     * Loads every used object and flushes pending stream content before the store is written.
     */
    public void prepareForWrite() {
        // Iterates over a copy, which stays valid if the table changes during the loop.
        for (PdfObjectId id : new ArrayList<>(objects.values())) {
            if (id.used && id.store == this) {
                PdfObject obj = getObject(id, false);
                if (obj instanceof PdfContentStream) {
                    ((PdfContentStream) obj).flush(null);
                }
            }
        }
    }

    ////////////////////////////// parsing //////////////////////////////

    /**
     * Reads the cross-reference data. The startxref offset is the integer object the document
     * added just before this call; it is taken out of the table again. startN is added to every
     * object number of the file. addToTail is accepted for the caller's sake; parsing does not
     * depend on it.
     */
    public void parse(int startN, boolean addToTail) throws IOException {
        if (source == null) {
            throw new PdfFatalException("No data to parse");
        }
        int startxref = 0;
        // The startxref offset is expected as the last object added before this call.
        PdfObject last = loaded.get(objectCount);
        if (last instanceof PdfInteger) {
            startxref = ((PdfInteger) last).value;
            objects.remove(objectCount);
            loaded.remove(objectCount);
        }
        // Set before any table is read, so every number read from the file is shifted.
        base = startN;
        xrefNumbers = new HashSet<>();
        int size = 0;
        Set<Integer> specials = new HashSet<>();
        Set<Integer> seen = new HashSet<>();
        int offset = startxref;
        // Stops at offset 0 (no /Prev), at an offset outside the data, or at an offset already
        // visited, which ends a /Prev loop.
        while (offset > 0 && offset < source.limit && seen.add(offset)) {
            PdfDictionaryBase section = readXref(offset, specials);
            // The first section read is the newest; older trailers are merged into it.
            if (trailer == null) {
                trailer = section;
            } else {
                trailer.putAll(section, false);
            }
            // The largest /Size of all sections counts.
            size = Math.max(size, intOf(section.get("Size"), 0));
            offset = intOf(section.get("Prev"), 0);
        }
        if (trailer == null || trailer.get("Root") == null) {
            throw new PdfFatalException("No cross-reference table or trailer found");
        }
        // From here on getObjectId no longer adds entries to the table.
        xrefNumbers = null;
        // Xref streams and object streams are marked unused so they are not written again.
        for (Integer n : specials) {
            PdfObjectId id = objects.get(n);
            if (id != null) {
                id.used = false;
            }
        }
        // E.g. base 100 and /Size 20 give max 19, so objectCount becomes at least 119, unless the
        // table holds a higher number.
        int max = size - 1;
        for (Integer n : objects.keySet()) {
            max = Math.max(max, n - base);
        }
        objectCount = Math.max(objectCount, base + max);

        PdfObject encrypt = trailer.get("Encrypt");
        if (encrypt != null) {
            PdfObject dict = resolve(encrypt);
            PdfObject ids = resolve(trailer.get("ID"));
            // The first /ID string is the file id; empty bytes when /ID is missing or malformed.
            byte[] fileId = ids instanceof PdfArray && ((PdfArray) ids).size() > 0
                    && ((PdfArray) ids).get(0) instanceof PdfString ? ((PdfString) ((PdfArray) ids).get(0)).getBytes() : new byte[0];
            if (!(dict instanceof PdfDictionaryBase)) {
                throw new PdfFatalException("Missing encryption dictionary");
            }
            // Throws when the empty user password does not open the file.
            decryptor = new PdfEncryption.StandardEncryptor((PdfDictionaryBase) dict, fileId);
        }
    }

    /**
     * Reads one cross-reference section (table or stream) at offset into the table, where newer
     * sections (read first) win, and returns its trailer dictionary. Object numbers of xref and
     * object streams go into specials: they are not written again.
     */
    private PdfDictionaryBase readXref(int offset, Set<Integer> specials) throws IOException {
        PdfLexer lx = new PdfLexer(source.data, offset, source.limit, this, base);
        // A classic table starts with "xref"; anything else must be an xref stream object.
        if (lx.startsWith("xref")) {
            lx.pos += 4;
            List<int[]> entries = new ArrayList<>();
            // Subsections of "first count" followed by count entries "offset generation n|f", up
            // to the trailer keyword.
            while (!lx.startsWith("trailer")) {
                int first = (int) lx.readLong();
                int count = (int) lx.readLong();
                for (int i = 0; i < count; i++) {
                    int off = (int) lx.readLong();
                    int gen = (int) lx.readLong();
                    // {number, 1 for in use or 0 for free, offset, generation}.
                    entries.add(new int[]{first + i, lx.readToken().equals("n") ? 1 : 0, off, gen});
                }
            }
            lx.pos += 7;
            PdfObject t = lx.readObject();
            if (!(t instanceof PdfDictionaryBase)) {
                throw new PdfParseException("Bad trailer");
            }
            // in a hybrid file the xref stream of the section lists what the table leaves free
            PdfObject hybrid = ((PdfDictionaryBase) t).get("XRefStm");
            if (hybrid instanceof PdfInteger) {
                // The stream is read before this table's entries are applied. Since the first
                // setting of a number wins, its entries take precedence over the table's for the
                // same numbers.
                readXref(((PdfInteger) hybrid).value, specials);
            }
            for (int[] e : entries) {
                setEntry(e[0], e[1], e[2], e[3], specials);
            }
            return (PdfDictionaryBase) t;
        }
        // The "num gen obj" header of the xref stream.
        int num = (int) lx.readLong();
        lx.readLong();
        if (!lx.readToken().equals("obj")) {
            throw new PdfParseException("No cross-reference data at " + offset);
        }
        PdfObject obj = readBody(lx);
        if (!(obj instanceof PdfStream)) {
            throw new PdfParseException("Bad cross-reference stream at " + offset);
        }
        PdfStream xs = (PdfStream) obj;
        specials.add(num + base);
        PdfArray w = (PdfArray) xs.get("W");
        int[] widths = {intOf(w.get(0), 0), intOf(w.get(1), 0), intOf(w.get(2), 0)};
        PdfArray index = (PdfArray) xs.get("Index");
        byte[] data = xs.encodedData;
        int p = 0;
        // Without /Index there is one subsection covering 0 to /Size - 1.
        int sections = index == null ? 1 : index.size() / 2;
        for (int s = 0; s < sections; s++) {
            int first = index == null ? 0 : intOf(index.get(2 * s), 0);
            int count = index == null ? intOf(xs.get("Size"), 0) : intOf(index.get(2 * s + 1), 0);
            // Stops early when the data runs out before count entries.
            for (int i = 0; i < count && p + widths[0] + widths[1] + widths[2] <= data.length; i++) {
                long[] f = new long[3];
                for (int k = 0; k < 3; k++) {
                    for (int b = 0; b < widths[k]; b++) {
                        // Fields are big-endian. E.g. widths {1, 2, 1} and bytes 01 00 1F 00 give
                        // type 1, offset 31, generation 0.
                        f[k] = (f[k] << 8) | (data[p++] & 255);
                    }
                }
                // A zero-width type field means type 1.
                int type = widths[0] == 0 ? 1 : (int) f[0];
                if (type == 2) {
                    // The object stream holding this entry is itself special.
                    specials.add((int) f[1] + base);
                }
                setEntry(first + i, type, (int) f[1], (int) f[2], specials);
            }
        }
        return xs;
    }

    static int intOf(PdfObject o, int dflt) {
        return o instanceof PdfInteger ? ((PdfInteger) o).value : dflt;
    }

    /**
     * type 0 free, 1 at offset a (generation b), 2 in object stream a at index b.
     */
    private void setEntry(int fileNumber, int type, int a, int b, Set<Integer> specials) {
        int n = fileNumber + base;
        // Number 0 and unknown types are skipped. A number already set by a newer section keeps
        // that entry.
        if (fileNumber <= 0 || type > 2 || !xrefNumbers.add(n)) {
            return;
        }
        PdfObjectId id = getObjectId(n, 0);
        // Objects in object streams always have generation 0.
        id.generation = type == 1 ? b : 0;
        id.used = type != 0;
        if (type == 1) {
            locations.put(n, new int[]{a});
        } else if (type == 2) {
            // The container is stored as a store number, with base added.
            locations.put(n, new int[]{-1, a + base, b});
        }
    }

    private PdfObject load(PdfObjectId id) throws IOException {
        int[] loc = locations.get(id.number);
        PdfObject obj;
        // -1 marks an object inside an object stream.
        if (loc[0] >= 0) {
            PdfLexer lx = new PdfLexer(source.data, loc[0], source.limit, this, base);
            int num = (int) lx.readLong();
            int gen = (int) lx.readLong();
            // The header must carry the expected number; the generation is not checked.
            if (num + base != id.number || !lx.readToken().equals("obj")) {
                throw new PdfParseException("Object " + (id.number - base) + " not found at " + loc[0]);
            }
            // Only objects at file offsets get the decryptor. Objects inside object streams are
            // read without one, because their container was decrypted as a whole.
            lx.decryptor = decryptor;
            lx.number = num;
            lx.generation = gen;
            obj = readBody(lx);
        } else {
            obj = readFromStream(loc[1], id.number - base);
        }
        // A dictionary with /Type /Page is replaced by a PdfPage built from it.
        if (obj instanceof PdfDictionary && !(obj instanceof PdfContentStream)
                && "/Page".equals(String.valueOf(((PdfDictionary) obj).get("Type")))) {
            obj = new PdfPage((PdfDictionary) obj);
        }
        // Registering the id lets a later add() recognize this object and keep its number.
        obj.id = id;
        obj.objectNumber = id.number;
        obj.store = this;
        obj.writer = this;
        return obj;
    }

    /**
     * Reads an object after "n g obj", with its stream data when one follows.
     */
    private PdfObject readBody(PdfLexer lx) throws IOException {
        PdfObject obj = lx.readObject();
        if (!(obj instanceof PdfDictionary) || !lx.startsWith("stream")) {
            return obj;
        }
        PdfDictionary dict = (PdfDictionary) obj;
        byte[] buf = lx.buf;
        // Skips "stream" and one CR, LF or CRLF before the data.
        int start = lx.pos + 6;
        if (start < lx.end && buf[start] == '\r') {
            start++;
        }
        if (start < lx.end && buf[start] == '\n') {
            start++;
        }
        PdfObject len = dict.get("Length");
        // /Length may be an indirect object.
        int length = intOf(len instanceof PdfReference ? resolve(len) : len, 0);
        // When /Length is missing, not positive, runs past the end or is not followed by
        // "endstream", the data is taken up to the first "endstream" with trailing end-of-line
        // bytes dropped.
        if (length <= 0 || start + length > lx.end || !new PdfLexer(buf, start + length, lx.end, this, base).startsWith("endstream")) {
            length = indexOf(buf, "endstream", start, lx.end) - start;
            if (length < 0) {
                throw new PdfParseException("Stream without end");
            }
            while (length > 0 && (buf[start + length - 1] == '\n' || buf[start + length - 1] == '\r')) {
                length--;
            }
        }
        byte[] raw = new byte[length];
        System.arraycopy(buf, start, raw, 0, length);
        // Xref streams are never decrypted. Decryption comes before decoding.
        if (lx.decryptor != null && !"/XRef".equals(String.valueOf(dict.get("Type")))) {
            raw = lx.decryptor.encrypt(raw, lx.number, lx.generation);
        }
        PdfStream stream = new PdfStream(this);
        // The stream shares the entries map of the dictionary it was read with.
        stream.entries = dict.entries;
        // decode may remove the filter entries. encodedData then holds the decoded bytes.
        stream.encodedData = decode(stream, raw);
        stream.stream = new ByteSource(stream.encodedData);
        return stream;
    }

    private static int indexOf(byte[] buf, String s, int from, int to) {
        // Compares bytes with chars, so s must be ASCII.
        outer:
        for (int i = from; i + s.length() <= to; i++) {
            for (int k = 0; k < s.length(); k++) {
                if (buf[i + k] != s.charAt(k)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Decodes FlateDecode (with PNG predictors) and removes the filter entries; other filters
     * and damaged data are left as they are, with the raw bytes.
     */
    private byte[] decode(PdfStream stream, byte[] raw) throws PdfException {
        PdfObject filter = resolve(stream.get("Filter"));
        PdfObject parms = resolve(stream.get("DecodeParms"));
        // A one-element filter array counts as a single filter. Longer arrays are not names and
        // stay raw.
        if (filter instanceof PdfArray && ((PdfArray) filter).size() == 1) {
            filter = resolve(((PdfArray) filter).get(0));
            parms = parms instanceof PdfArray ? resolve(((PdfArray) parms).get(0)) : parms;
        }
        if (filter == null) {
            return raw;
        }
        if (!(filter instanceof PdfName) || !"FlateDecode".equals(((PdfName) filter).getName())) {
            return raw;
        }
        int predictor = 1;
        int colors = 1;
        int bits = 8;
        int columns = 1;
        if (parms instanceof PdfDictionaryBase) {
            PdfDictionaryBase p = (PdfDictionaryBase) parms;
            predictor = intOf(p.get("Predictor"), 1);
            colors = intOf(p.get("Colors"), 1);
            bits = intOf(p.get("BitsPerComponent"), 8);
            columns = intOf(p.get("Columns"), 1);
        }
        // Predictors 2 to 9 are not handled; the data stays raw with its filter.
        if (predictor != 1 && predictor < 10) {
            return raw;
        }
        byte[] data;
        try {
            data = PdfUtil.inflate(raw);
        } catch (PdfParseException e) {
            // undecodable data is kept as it is, with its filter
            return raw;
        }
        if (predictor >= 10) {
            // E.g. Colors 3, BitsPerComponent 8, Columns 100 give 3 bytes per pixel and rows of
            // 300 bytes. Below 8 bits, bpp is still at least 1.
            data = unpredict(data, Math.max(1, colors * bits / 8), (colors * bits * columns + 7) / 8);
        }
        // The filter entries are removed only after success, so data and entries always agree.
        stream.remove("Filter");
        stream.remove("DecodeParms");
        return data;
    }

    /**
     * Undoes the PNG row filters (None, Sub, Up, Average, Paeth); each row starts with its
     * filter type byte.
     */
    static byte[] unpredict(byte[] data, int bpp, int rowLength) {
        // Each row is rowLength + 1 bytes with its type byte; an incomplete last row is dropped.
        int rows = data.length / (rowLength + 1);
        byte[] out = new byte[rows * rowLength];
        for (int r = 0; r < rows; r++) {
            int type = data[r * (rowLength + 1)];
            int in = r * (rowLength + 1) + 1;
            int o = r * rowLength;
            for (int i = 0; i < rowLength; i++) {
                int x = data[in + i] & 255;
                // a is the byte bpp to the left, b the one above, c the one above-left; each is 0
                // outside the data.
                int a = i >= bpp ? out[o + i - bpp] & 255 : 0;
                int b = r > 0 ? out[o + i - rowLength] & 255 : 0;
                int c = i >= bpp && r > 0 ? out[o + i - rowLength - bpp] & 255 : 0;
                // Unknown filter types leave the row as it is, like None.
                switch (type) {
                    case 1: x += a; break;
                    case 2: x += b; break;
                    case 3: x += (a + b) / 2; break;
                    case 4:
                        int p = a + b - c;
                        int pa = Math.abs(p - a);
                        int pb = Math.abs(p - b);
                        int pc = Math.abs(p - c);
                        // On ties the Paeth choice prefers a, then b, then c.
                        x += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                        break;
                    default:
                        break;
                }
                // The cast keeps the sum modulo 256.
                out[o + i] = (byte) x;
            }
        }
        return out;
    }

    /**
     * Reads object fileNumber out of the object stream with the given (store) number.
     */
    private PdfObject readFromStream(int container, int fileNumber) throws IOException {
        // The header of each object stream is parsed once and cached.
        int[] index = streamIndex.get(container);
        byte[] data = streamData.get(container);
        if (index == null) {
            PdfObject obj = getObject(getObjectId(container, 0), false);
            if (!(obj instanceof PdfStream)) {
                throw new PdfParseException("Missing object stream " + (container - base));
            }
            PdfStream os = (PdfStream) obj;
            data = os.encodedData;
            int n = intOf(os.get("N"), 0);
            int first = intOf(os.get("First"), 0);
            // The header is the pairs "number offset" before /First; offsets count from /First.
            PdfLexer lx = new PdfLexer(data, 0, first, this, base);
            index = new int[2 * n];
            for (int i = 0; i < n; i++) {
                index[2 * i] = (int) lx.readLong();
                index[2 * i + 1] = (int) lx.readLong() + first;
            }
            streamIndex.put(container, index);
            streamData.put(container, data);
        }
        for (int i = 0; i < index.length; i += 2) {
            // Matches the file's own number, without base.
            if (index[i] == fileNumber) {
                // Read without a decryptor, as the container data is already decrypted.
                return new PdfLexer(data, index[i + 1], data.length, this, base).readObject();
            }
        }
        throw new PdfParseException("Object " + fileNumber + " not in object stream " + (container - base));
    }
}
