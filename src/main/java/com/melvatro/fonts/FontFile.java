/*
 * Parses a TrueType or OpenType file held in memory and can write a subset of it back out. The
 * constructor reads the table directory into a tag-to-{offset, length} map, then reads the tables
 * in a fixed order. That order matters: loca parsing needs head.indexToLocFormat, putGlyph needs
 * numGlyphs, the italic flag uses head.flags, and the OS/2 cap-height fallback needs both the
 * character map and the glyph offsets. subsetFont rebuilds glyf, loca, hmtx and cmap for the kept
 * glyph ids, patches copies of head, hhea, maxp and post, and passes them to writeFont, which lays
 * out the directory and checksums.
 */
package com.melvatro.fonts;

import com.melvatro.fonts.kerning.KerningData;
import com.melvatro.util.DataReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A parsed TrueType (or CFF-flavoured OpenType) font: metrics, character map, advance widths,
 * names and kerning, and the subsets embedded in PDF files. Values are in font units.
 */
public class FontFile {

    /**
     * Filled from hhea (ascent, descent) and from OS/2 or the outline of 'H' (capHeight).
     */
    public static class Metrics {
        public int ascent;
        /** Negative below the baseline. */
        public int descent;
        public int capHeight;
    }

    /**
     * Read from the 'head' table; an indexToLocFormat of 0 means loca holds 16-bit offsets stored
     * halved, any other value means 32-bit offsets.
     */
    public static class Head {
        public int unitsPerEm;
        public int xMin, yMin, xMax, yMax;
        /** The macStyle bits: 1 bold, 2 italic. */
        public int flags;
        public int indexToLocFormat;
    }

    public final Metrics metrics = new Metrics();
    public final Head head = new Head();
    /**
     * Degrees from the post table's 16.16 fixed value; stays 0 when the font has no post table.
     */
    public double italicAngle;
    /**
     * When true, subsetFont returns the file unchanged.
     */
    public boolean cff;
    public boolean fixedPitch;
    /**
     * Set if the post angle is nonzero, head macStyle bit 2 is set, or OS/2 fsSelection bit 0 is
     * set.
     */
    public boolean italic;
    /**
     * From maxp; it bounds advances, the ids putGlyph accepts, and the glyphs subsetting may keep.
     */
    public int numGlyphs;
    /** Code point to glyph id, from the best Unicode cmap sub-table. */
    public final HashMap<Integer, Integer> characterMap = new HashMap<>();
    /** The 'kern' table, or null. */
    private KerningData kerning;

    /**
     * The whole source file, kept for later reads by getGlyphBounds, copyTable and subsetFont.
     */
    private final byte[] data;
    private final HashMap<String, int[]> tables = new HashMap<>();
    /**
     * One advance per glyph id, numGlyphs entries.
     */
    private int[] advances;
    private int numberOfHMetrics;
    /**
     * numGlyphs + 1 byte offsets relative to the start of glyf. Glyph g spans entries g to g + 1,
     * and equal entries mean an empty glyph; the field is null when loca or glyf is absent.
     */
    private int[] glyphOffsets;
    private String postScriptName;
    private String fullName;

    public FontFile(byte[] data) throws IOException {
        this.data = data;
        DataReader reader = new DataReader(data);
        int version = reader.readInt();
        if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F) {
            throw new IOException("Not a TrueType or OpenType font (version " + Integer.toHexString(version) + ")");
        }
        // Skipping 6 passes searchRange, entrySelector and rangeShift, which are not needed to
        // find tables.
        int count = reader.readUnsignedShort();
        reader.skip(6);
        for (int i = 0; i < count; i++) {
            String tag = new String(reader.readBytes(4), StandardCharsets.ISO_8859_1);
            // Skips the table checksum, which is not verified.
            reader.skip(4);
            int offset = reader.readOffset();
            int length = reader.readOffset();
            // A table that would end past the last byte rejects the font; for example, offset 1000
            // with length 200 in a 1100-byte file throws.
            if (offset + length > data.length) {
                throw new IOException("Table " + tag + " lies outside the file");
            }
            tables.put(tag, new int[] {offset, length});
        }
        cff = tables.containsKey("CFF ");
        readHead(reader);
        readMetrics(reader);
        readCharacterMap(reader);
        readPost(reader);
        readNames(reader);
        readOS2(reader);
        // KerningData starts reading at the beginning of the kern table, where seek has left the
        // reader.
        if (seek(reader, "kern", false)) {
            kerning = new KerningData(this, reader);
        }
    }

    /** Moves the reader to a table; false if the table is absent and not required. */
    private boolean seek(DataReader reader, String tag, boolean required) throws IOException {
        int[] table = tables.get(tag);
        if (table == null) {
            if (required) {
                throw new IOException("Font has no " + tag + " table");
            }
            return false;
        }
        reader.seek(table[0]);
        return true;
    }

    private void readHead(DataReader reader) throws IOException {
        seek(reader, "head", true);
        // Skips version, fontRevision, checksumAdjustment, magicNumber and flags (18 bytes) to
        // reach unitsPerEm.
        reader.skip(18);
        head.unitsPerEm = reader.readUnsignedShort();
        // Rejecting zero here means every FontFile that is built has a nonzero unitsPerEm.
        if (head.unitsPerEm == 0) {
            throw new IOException("Font has 0 units per em");
        }
        // Skips the created and modified dates; after macStyle, 4 bytes pass lowestRecPPEM and
        // fontDirectionHint.
        reader.skip(16);
        head.xMin = reader.readShort();
        head.yMin = reader.readShort();
        head.xMax = reader.readShort();
        head.yMax = reader.readShort();
        head.flags = reader.readUnsignedShort();
        reader.skip(4);
        head.indexToLocFormat = reader.readShort();
    }

    private void readMetrics(DataReader reader) throws IOException {
        seek(reader, "maxp", true);
        // Skips the maxp version to reach numGlyphs.
        reader.skip(4);
        numGlyphs = reader.readUnsignedShort();

        seek(reader, "hhea", true);
        // Skips the hhea version. After descender, the 26 skipped bytes run from lineGap through
        // metricDataFormat.
        reader.skip(4);
        metrics.ascent = reader.readShort();
        metrics.descent = reader.readShort();
        reader.skip(26);
        numberOfHMetrics = reader.readUnsignedShort();
        // Zero would make advances[numberOfHMetrics - 1] index -1, and a value above numGlyphs
        // would overrun the advances array.
        if (numberOfHMetrics == 0 || numberOfHMetrics > numGlyphs) {
            throw new IOException("Bad number of horizontal metrics: " + numberOfHMetrics);
        }

        seek(reader, "hmtx", true);
        advances = new int[numGlyphs];
        for (int i = 0; i < numberOfHMetrics; i++) {
            advances[i] = reader.readUnsignedShort();
            // Each full metric is 4 bytes; the left side bearing is skipped here and read again by
            // subsetFont.
            reader.skip(2);
        }
        // Glyphs past the last full metric share its advance.
        for (int i = numberOfHMetrics; i < numGlyphs; i++) {
            // For example, with numGlyphs 10 and numberOfHMetrics 7, glyphs 7 to 9 take
            // advances[6].
            advances[i] = advances[numberOfHMetrics - 1];
        }

        // Only loca plus glyf fonts get glyph offsets; without them getGlyphBounds returns null
        // and subsetFont copies the file.
        if (seek(reader, "loca", false) && tables.containsKey("glyf")) {
            glyphOffsets = new int[numGlyphs + 1];
            for (int i = 0; i <= numGlyphs; i++) {
                // In the short format a stored 150 means byte offset 300.
                glyphOffsets[i] = head.indexToLocFormat == 0 ? reader.readUnsignedShort() * 2 : reader.readOffset();
            }
        }
    }

    private void readCharacterMap(DataReader reader) throws IOException {
        seek(reader, "cmap", true);
        // Sub-table offsets in the encoding records count from the start of the cmap table. Each
        // format is read by jumping there and back, so the record loop continues in place.
        int base = reader.getPosition();
        reader.skip(2);
        int count = reader.readUnsignedShort();
        int best = -1;
        int bestScore = 0;
        for (int i = 0; i < count; i++) {
            int platform = reader.readUnsignedShort();
            int encoding = reader.readUnsignedShort();
            int offset = reader.readOffset();
            int position = reader.getPosition();
            reader.seek(base + offset);
            int format = reader.readUnsignedShort();
            reader.seek(position);
            // Platform 0, or Windows platform 3 with encoding 1 (BMP) or 10 (full repertoire),
            // counts as Unicode.
            boolean unicode = platform == 0 || (platform == 3 && (encoding == 1 || encoding == 10));
            // Prefer a full Unicode map (format 12) over a BMP map (format 4), and a Unicode map
            // over a symbol one.
            int score = !unicode ? (platform == 3 && encoding == 0 && format == 4 ? 1 : 0)
                    : format == 12 ? 3 : format == 4 ? 2 : 0;
            if (score > bestScore) {
                bestScore = score;
                best = base + offset;
            }
        }
        // Reached when every record scored 0.
        if (best < 0) {
            throw new IOException("Font has no usable cmap sub-table");
        }
        reader.seek(best);
        if (reader.readUnsignedShort() == 12) {
            // Skips reserved, length and language to reach numGroups.
            reader.skip(10);
            int groups = reader.readOffset();
            for (int i = 0; i < groups; i++) {
                int start = reader.readOffset();
                int end = reader.readOffset();
                int glyph = reader.readOffset();
                // A group with start 0x41, end 0x43 and glyph 36 maps A to 36, B to 37 and C to
                // 38; code points past U+10FFFF are ignored.
                for (int c = start; c <= end && c <= Character.MAX_CODE_POINT; c++) {
                    putGlyph(c, glyph + c - start);
                }
            }
        } else {
            readFormat4(reader);
        }
    }

    private void readFormat4(DataReader reader) throws IOException {
        // The reader is just past the format field. Skipping 4 passes length and language, and
        // skipping 6 after segCountX2 passes the search fields.
        reader.skip(4);
        int segments = reader.readUnsignedShort() / 2;
        reader.skip(6);
        int ends = reader.getPosition();
        // The extra 2 bytes pass reservedPad between endCode and startCode.
        int starts = ends + segments * 2 + 2;
        int deltas = starts + segments * 2;
        int rangeOffsets = deltas + segments * 2;
        for (int i = 0; i < segments; i++) {
            reader.seek(ends + i * 2);
            int end = reader.readUnsignedShort();
            reader.seek(starts + i * 2);
            int start = reader.readUnsignedShort();
            reader.seek(deltas + i * 2);
            // Read unsigned and added modulo 65536, so a delta of 0xFFFE maps 0x41 to 0x3F.
            int delta = reader.readUnsignedShort();
            reader.seek(rangeOffsets + i * 2);
            int rangeOffset = reader.readUnsignedShort();
            // Code 0xFFFF is never mapped, which also stops the closing 0xFFFF segment.
            for (int c = start; c <= end && c != 0xFFFF; c++) {
                int glyph;
                if (rangeOffset == 0) {
                    glyph = (c + delta) & 0xFFFF;
                } else {
                    // The offset counts from the idRangeOffset entry itself into glyphIdArray.
                    reader.seek(rangeOffsets + i * 2 + rangeOffset + (c - start) * 2);
                    glyph = reader.readUnsignedShort();
                    // A zero from glyphIdArray means no glyph, and the delta is not applied to it.
                    if (glyph != 0) {
                        glyph = (glyph + delta) & 0xFFFF;
                    }
                }
                putGlyph(c, glyph);
            }
        }
    }

    /**
     * Drops .notdef and ids outside the font, so every mapped id indexes advances safely; a later
     * mapping for the same code point replaces an earlier one.
     */
    private void putGlyph(int codePoint, int glyph) {
        if (glyph != 0 && glyph < numGlyphs) {
            characterMap.put(codePoint, glyph);
        }
    }

    private void readPost(DataReader reader) throws IOException {
        if (seek(reader, "post", false)) {
            // Skips the version; italicAngle is 16.16 fixed, so -12.0 stored as -786432 gives
            // -786432 / 65536 = -12.0.
            reader.skip(4);
            italicAngle = reader.readInt() / 65536.0;
            // Skips underlinePosition and underlineThickness to reach isFixedPitch.
            reader.skip(4);
            fixedPitch = reader.readInt() != 0;
        }
        // Computed even without a post table, so head's macStyle alone can set it.
        italic = italicAngle != 0 || (head.flags & 2) != 0;
    }

    private void readNames(DataReader reader) throws IOException {
        if (seek(reader, "name", false)) {
            int base = reader.getPosition();
            reader.skip(2);
            int count = reader.readUnsignedShort();
            // stringOffset counts from the start of the name table.
            int strings = base + reader.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int platform = reader.readUnsignedShort();
                int encoding = reader.readUnsignedShort();
                int language = reader.readUnsignedShort();
                int id = reader.readUnsignedShort();
                int length = reader.readUnsignedShort();
                int offset = reader.readUnsignedShort();
                // Keeps only name ids 4 (full name) and 6 (PostScript name), from Macintosh Roman
                // English or Windows encoding 1 or 0 US English (0x409).
                if ((id != 4 && id != 6) || !(platform == 1 && encoding == 0 && language == 0
                        || platform == 3 && (encoding == 1 || encoding == 0) && language == 0x409)) {
                    continue;
                }
                int position = reader.getPosition();
                reader.seek(strings + offset);
                String value = new String(reader.readBytes(length),
                        platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                reader.seek(position);
                // Windows names win over Macintosh ones.
                if (id == 4 && (fullName == null || platform == 3)) {
                    fullName = value;
                } else if (id == 6 && (postScriptName == null || platform == 3)) {
                    postScriptName = value;
                }
            }
        }
        // The fallbacks make both names non-null. The derived PostScript name drops characters
        // outside '!'..'~' and PDF delimiters, so "DejaVu Sans Bold" becomes "DejaVuSansBold".
        if (fullName == null) {
            fullName = postScriptName == null ? "Unnamed" : postScriptName;
        }
        if (postScriptName == null) {
            postScriptName = fullName.replaceAll("[^!-~]|[\\[\\](){}<>/%]", "");
        }
    }

    private void readOS2(DataReader reader) throws IOException {
        int version = -1;
        if (seek(reader, "OS/2", false)) {
            version = reader.readUnsignedShort();
            // The 60 skipped bytes run from xAvgCharWidth to achVendID and reach fsSelection,
            // whose bit 0 marks italic.
            reader.skip(60);
            italic |= (reader.readUnsignedShort() & 1) != 0;
            if (version >= 2) {
                // From version 2 on, 24 bytes past fsSelection lead to sCapHeight.
                reader.skip(24);
                metrics.capHeight = reader.readShort();
            }
        }
        // Covers a missing OS/2 table, a version below 2, or a stored value of zero or less; the
        // ascent is the last resort when 'H' has no outline.
        if (metrics.capHeight <= 0) {
            // Without an OS/2 cap height, the top of 'H' is the cap height.
            int[] bounds = getGlyphBounds(getGlyphId('H'));
            metrics.capHeight = bounds != null ? bounds[3] : metrics.ascent;
        }
    }

    /** The bounding box (xMin, yMin, xMax, yMax) of a glyph's outline, or null when it has none. */
    private int[] getGlyphBounds(int glyph) throws IOException {
        // Null for fonts without loca, for .notdef, for ids out of range and for empty glyphs.
        // Otherwise the bounding box follows the 2-byte numberOfContours.
        if (glyphOffsets == null || glyph <= 0 || glyph >= numGlyphs || glyphOffsets[glyph] == glyphOffsets[glyph + 1]) {
            return null;
        }
        // A fresh reader leaves the caller's reader position untouched.
        DataReader reader = new DataReader(data);
        reader.seek(tables.get("glyf")[0] + glyphOffsets[glyph] + 2);
        return new int[] {reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort()};
    }

    /** The glyph id of a code point, 0 (.notdef) when the font has none. */
    public int getGlyphId(int codePoint) {
        Integer glyph = characterMap.get(codePoint);
        return glyph == null ? 0 : glyph;
    }

    public int getAdvance(int glyph) {
        // Ids out of range give an advance of 0 instead of throwing.
        return glyph >= 0 && glyph < numGlyphs ? advances[glyph] : 0;
    }

    /** The pair kerning of two glyph ids, in font units. */
    public int getKerning(int left, int right) {
        return kerning == null ? 0 : kerning.getKerning(left, right);
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The PostScript name; a subset name is prefixed with a six-letter tag and '+', derived from
     * the name so that every call gives the same tag.
     */
    public String getPostScriptName(boolean subsetName) {
        if (!subsetName) {
            return postScriptName;
        }
        StringBuilder tag = new StringBuilder();
        // The masked hash is written as six base-26 digits, least significant first. A hash of 0
        // gives "AAAAAA", and a hash of 27 gives "BBAAAA".
        int hash = postScriptName.hashCode() & 0x7fffffff;
        for (int i = 0; i < 6; i++) {
            tag.append((char) ('A' + hash % 26));
            hash /= 26;
        }
        return tag.append('+').append(postScriptName).toString();
    }

    /**
     * A TrueType font holding the given glyphs, the components of the composite ones and .notdef.
     * Glyph ids stay the same (so CIDs stay valid); other glyphs below the highest one kept are
     * left empty. A CFF font is returned whole.
     */
    public byte[] subsetFont(HashMap<Integer, Glyph> glyphs) throws IOException {
        if (cff || glyphOffsets == null) {
            return data.clone();
        }
        DataReader reader = new DataReader(data);
        int glyf = tables.get("glyf")[0];
        TreeSet<Integer> used = new TreeSet<>();
        // Glyph 0 is added first. numGlyphs is at least numberOfHMetrics, which is at least 1, so
        // used is never empty and used.last() is safe.
        addGlyph(0, used, reader, glyf);
        for (Integer glyph : glyphs.keySet()) {
            addGlyph(glyph, used, reader, glyf);
        }
        int count = used.last() + 1;

        ByteArrayOutputStream glyphData = new ByteArrayOutputStream();
        int[] loca = new int[count + 1];
        ByteBuffer hmtx = ByteBuffer.allocate(count * 4);
        int hmtxOffset = tables.get("hmtx")[0];
        // Every id below count gets a loca entry; dropped ids get zero-length data. Every id also
        // gets a full 4-byte metric, with the left side bearing read from the source full metrics
        // or, past numberOfHMetrics, from the trailing bearing array.
        for (int g = 0; g < count; g++) {
            loca[g] = glyphData.size();
            if (used.contains(g)) {
                glyphData.write(data, glyf + glyphOffsets[g], glyphOffsets[g + 1] - glyphOffsets[g]);
                // Padding to 4 bytes keeps every offset even, which the short loca format needs.
                while (glyphData.size() % 4 != 0) {
                    glyphData.write(0);
                }
            }
            reader.seek(g < numberOfHMetrics ? hmtxOffset + g * 4 + 2
                    : hmtxOffset + numberOfHMetrics * 4 + (g - numberOfHMetrics) * 2);
            hmtx.putShort((short) advances[g]).putShort(reader.readShort());
        }
        loca[count] = glyphData.size();
        // Offsets are even, so the short format (offset / 2) serves up to 128 KB of glyph data.
        boolean shortLoca = loca[count] < 0x20000;
        ByteBuffer locaTable = ByteBuffer.allocate((count + 1) * (shortLoca ? 2 : 4));
        for (int offset : loca) {
            if (shortLoca) {
                locaTable.putShort((short) (offset / 2));
            } else {
                locaTable.putInt(offset);
            }
        }

        TreeMap<String, byte[]> out = new TreeMap<>();
        out.put("glyf", glyphData.toByteArray());
        out.put("loca", locaTable.array());
        out.put("hmtx", hmtx.array());
        byte[] headTable = copyTable("head");
        // Zeroes checksumAdjustment at offset 8 so writeFont can compute it, and sets
        // indexToLocFormat at offset 50 to match the loca just built.
        ByteBuffer.wrap(headTable).putInt(8, 0).putShort(50, (short) (shortLoca ? 0 : 1));
        out.put("head", headTable);
        byte[] hhea = copyTable("hhea");
        // numberOfHMetrics at offset 34 becomes count, because every kept id was given a full
        // metric.
        ByteBuffer.wrap(hhea).putShort(34, (short) count);
        out.put("hhea", hhea);
        byte[] maxp = copyTable("maxp");
        // numGlyphs at offset 4 of maxp.
        ByteBuffer.wrap(maxp).putShort(4, (short) count);
        out.put("maxp", maxp);
        out.put("cmap", buildCharacterMap(glyphs, count));
        if (tables.containsKey("post")) {
            // Version 3 carries no glyph names.
            byte[] post = copyTable("post");
            // Cuts post to its 32-byte header, since version 3 has no glyph name data after it.
            post = java.util.Arrays.copyOf(post, Math.min(post.length, 32));
            ByteBuffer.wrap(post).putInt(0, 0x00030000);
            out.put("post", post);
        }
        // These tables are copied unchanged; tables not listed, such as kern, are left out.
        for (String tag : new String[] {"name", "OS/2", "cvt ", "fpgm", "prep"}) {
            if (tables.containsKey(tag)) {
                out.put(tag, copyTable(tag));
            }
        }
        return writeFont(out);
    }

    private void addGlyph(int glyph, TreeSet<Integer> used, DataReader reader, int glyf) throws IOException {
        // used.add runs before the empty check, so an empty glyph is still kept, and a glyph
        // already seen is not walked again, which stops cycles.
        if (glyph < 0 || glyph >= numGlyphs || !used.add(glyph) || glyphOffsets[glyph] == glyphOffsets[glyph + 1]) {
            return;
        }
        reader.seek(glyf + glyphOffsets[glyph]);
        // A non-negative numberOfContours marks a simple glyph with no components.
        if (reader.readShort() >= 0) {
            return;
        }
        // A composite glyph: walk its component records and keep each component.
        int position = glyf + glyphOffsets[glyph] + 10;
        int flags;
        do {
            reader.seek(position);
            flags = reader.readUnsignedShort();
            int component = reader.readUnsignedShort();
            // A record is 4 bytes of flags and glyph index, plus 4 or 2 argument bytes (0x0001),
            // plus a scale of 2 (0x0008), 4 (0x0040) or 8 (0x0080) bytes. For example, flags
            // 0x0021 with no scale give an 8-byte record.
            position += 4 + ((flags & 0x0001) != 0 ? 4 : 2)
                    + ((flags & 0x0008) != 0 ? 2 : (flags & 0x0040) != 0 ? 4 : (flags & 0x0080) != 0 ? 8 : 0);
            // Recursion follows nested composites; flag 0x0020 means another record follows.
            addGlyph(component, used, reader, glyf);
        } while ((flags & 0x0020) != 0);
    }

    /** A (3,1) format 4 cmap of the kept glyphs in the Basic Multilingual Plane. */
    private byte[] buildCharacterMap(HashMap<Integer, Glyph> glyphs, int count) throws IOException {
        // Sorted by code as format 4 requires. Only nonzero BMP codes below 0xFFFF on ids below
        // count are kept, and if two glyphs share a code, the one iterated last wins.
        TreeMap<Integer, Integer> codes = new TreeMap<>();
        for (Map.Entry<Integer, Glyph> e : glyphs.entrySet()) {
            Glyph glyph = e.getValue();
            if (glyph != null && glyph.unicode > 0 && glyph.unicode < 0xFFFF && e.getKey() < count) {
                codes.put(glyph.unicode, e.getKey());
            }
        }
        // Runs of consecutive codes on consecutive glyphs share one segment.
        java.util.ArrayList<int[]> segments = new java.util.ArrayList<>();
        int[] last = null;
        for (Map.Entry<Integer, Integer> e : codes.entrySet()) {
            int code = e.getKey();
            int delta = e.getValue() - code;
            // For example, 0x41 on glyph 36 and 0x42 on glyph 37 both have delta -29, so they form
            // one segment [0x41, 0x42, -29]. writeShort keeps the low 16 bits, which gives the
            // modulo-65536 delta.
            if (last != null && last[1] == code - 1 && last[2] == delta) {
                last[1] = code;
            } else {
                last = new int[] {code, code, delta};
                segments.add(last);
            }
        }
        // The required closing segment: (0xFFFF + 1) & 0xFFFF maps it to glyph 0.
        segments.add(new int[] {0xFFFF, 0xFFFF, 1});
        int n = segments.size();
        // Twice the largest power of two not above n. With n = 5 this gives searchRange 8,
        // entrySelector 2 and rangeShift 2.
        int searchRange = 2 * Integer.highestOneBit(n);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // cmap header: version 0 and one (3,1) record, whose sub-table starts at byte 12 after the
        // 4-byte header and 8-byte record.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(1);
        out.writeInt(12);
        out.writeShort(4);
        // 14 bytes of header fields plus reservedPad make 16, and the four arrays add 2n bytes
        // each.
        out.writeShort(16 + n * 8);
        out.writeShort(0);
        out.writeShort(n * 2);
        out.writeShort(searchRange);
        out.writeShort(Integer.numberOfTrailingZeros(searchRange / 2));
        out.writeShort(n * 2 - searchRange);
        for (int[] s : segments) {
            out.writeShort(s[1]);
        }
        out.writeShort(0);
        for (int[] s : segments) {
            out.writeShort(s[0]);
        }
        for (int[] s : segments) {
            out.writeShort(s[2]);
        }
        // Every idRangeOffset is 0, so each glyph is its code plus the segment delta.
        for (int i = 0; i < n; i++) {
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    private byte[] copyTable(String tag) {
        int[] table = tables.get(tag);
        return java.util.Arrays.copyOfRange(data, table[0], table[0] + table[1]);
    }

    /** Writes the tables (sorted by tag) with their directory, checksums and head's adjustment. */
    private static byte[] writeFont(TreeMap<String, byte[]> tables) throws IOException {
        int n = tables.size();
        // 16 times the largest power of two not above n. With 12 tables this gives searchRange
        // 128, entrySelector 3 and rangeShift 64.
        int searchRange = 16 * Integer.highestOneBit(n);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000);
        out.writeShort(n);
        out.writeShort(searchRange);
        out.writeShort(Integer.numberOfTrailingZeros(searchRange / 16));
        out.writeShort(n * 16 - searchRange);
        // Table data starts after the 12-byte header and the 16-byte directory records, and each
        // table is padded to a multiple of 4.
        int offset = 12 + n * 16;
        int headOffset = 0;
        // The TreeMap gives the same tag order here and in the data loop below, so the offsets
        // written match where each table lands.
        for (Map.Entry<String, byte[]> e : tables.entrySet()) {
            byte[] table = e.getValue();
            out.write(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
            out.writeInt(checksum(table));
            out.writeInt(offset);
            out.writeInt(table.length);
            if (e.getKey().equals("head")) {
                headOffset = offset;
            }
            offset += (table.length + 3) & ~3;
        }
        for (byte[] table : tables.values()) {
            out.write(table);
            out.write(new byte[((table.length + 3) & ~3) - table.length]);
        }
        byte[] font = bytes.toByteArray();
        // head's adjustment was zeroed before this whole-file sum, so the stored value makes the
        // file's total checksum 0xB1B0AFBA.
        ByteBuffer.wrap(font).putInt(headOffset + 8, 0xB1B0AFBA - checksum(font));
        return font;
    }

    /**
     * Sums big-endian 32-bit words modulo 2^32, padding the last word with zeros. For example,
     * bytes 00 00 00 01 00 00 00 02 sum to 3.
     */
    private static int checksum(byte[] table) {
        int sum = 0;
        for (int i = 0; i < table.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                sum += (i + j < table.length ? table[i + j] & 0xff : 0) << (24 - 8 * j);
            }
        }
        return sum;
    }

    /** A two-byte code as a CMap hex string: 4 hex digits in angle brackets. */
    public static String toCodeHex(int code) {
        // Only the low 16 bits are kept, so 0x1F600 gives "<F600>".
        return String.format("<%04X>", code & 0xFFFF);
    }

    /** A code point as UTF-16BE hex in angle brackets, a surrogate pair above U+FFFF. */
    public static String toUtf16Hex(int codePoint) {
        if (codePoint > 0xFFFF) {
            // For example, U+1F600 gives "<D83DDE00>".
            return String.format("<%04X%04X>", (int) Character.highSurrogate(codePoint), (int) Character.lowSurrogate(codePoint));
        }
        return String.format("<%04X>", codePoint);
    }
}
