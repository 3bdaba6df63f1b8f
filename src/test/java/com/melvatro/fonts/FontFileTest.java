/*
 * Tests FontFile's TrueType parsing, kerning and subsetting against two independent readers: Java
 * AWT loading the same bytes, and small helpers here that read the table directory and the first
 * kern sub-table straight from the raw bytes. The tests compare cmap glyph ids and advances,
 * PostScript names with and without a subset tag, and kern values in font units and scaled to a
 * 1000-unit em. They then check the file-wide checksum of a subset, its loca format and its kept
 * glyph ids, check a full embedding that is large enough to need long offsets, and check the hex
 * strings used for character codes.
 */
package com.melvatro.fonts;

import org.junit.jupiter.api.Test;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

class FontFileTest {

    /**
     * An absolute system path: these tests need this font file to be installed.
     */
    static final String SANS = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    /**
     * Identity transform, no antialiasing, fractional metrics on, so AWT advances are not rounded
     * to whole pixels before they are compared.
     */
    static final FontRenderContext FRC = new FontRenderContext(null, false, true);

    static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(Path.of(path));
    }

    static Font awt(byte[] data, float size) throws Exception {
        // At a size equal to unitsPerEm, one AWT unit equals one font unit, so advances compare
        // directly with the file's hmtx values.
        return Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data)).deriveFont(size);
    }

    /** The offset of a table, read here from the raw directory. */
    static int table(byte[] font, String tag) {
        ByteBuffer b = ByteBuffer.wrap(font);
        // numTables is the 16-bit value at offset 4; each 16-byte directory record from offset 12
        // holds tag, checksum, offset and length, so +8 reads the table's offset. Returns -1 when
        // the tag is absent.
        for (int i = 0; i < b.getShort(4); i++) {
            if (new String(font, 12 + 16 * i, 4).equals(tag)) {
                return b.getInt(12 + 16 * i + 8);
            }
        }
        return -1;
    }

    /** The value of a pair in the font's first kern sub-table, read here from the raw bytes. */
    static Integer rawKerning(byte[] font, int left, int right) {
        ByteBuffer b = ByteBuffer.wrap(font);
        int kern = table(font, "kern");
        // In a version 0 kern table, 4 table-header bytes and 6 sub-table header bytes come before
        // nPairs, so it sits at +10; three more shorts put the first pair at +18.
        int pairs = b.getShort(kern + 10) & 0xFFFF;
        for (int i = 0; i < pairs; i++) {
            int p = kern + 18 + 6 * i;
            if ((b.getShort(p) & 0xFFFF) == left && (b.getShort(p + 2) & 0xFFFF) == right) {
                // The pair value is a signed 16-bit number, so the short is used without masking;
                // a linear scan returns null when the pair is missing.
                return (int) b.getShort(p + 4);
            }
        }
        return null;
    }

    @Test
    void mapsCharactersAndAdvancesLikeAwt() throws Exception {
        byte[] data = bytes(SANS);
        FontFile file = new FontFile(data);
        Font font = awt(data, file.head.unitsPerEm);
        // Includes a kerned Latin pair, an accented letter, the euro sign, a Cyrillic letter and
        // the fi ligature, so lookups cross several cmap ranges.
        String text = "AVTo\u00e9\u20ac\u0416\ufb01";
        GlyphVector gv = font.createGlyphVector(FRC, text);
        for (int i = 0; i < text.length(); i++) {
            int id = file.getGlyphId(text.charAt(i));
            assertEquals(gv.getGlyphCode(i), id, "glyph of " + text.charAt(i));
            assertEquals(gv.getGlyphMetrics(i).getAdvance(), file.getAdvance(id), 0.5, "advance of " + text.charAt(i));
        }
        assertFalse(font.canDisplay('\u4e2d'));
        // A character the face cannot show maps to glyph 0, as it does in AWT.
        assertEquals(0, file.getGlyphId('\u4e2d'));
        assertEquals("DejaVuSans", file.getPostScriptName(false));
        assertTrue(file.getPostScriptName(true).matches("[A-Z]{6}\\+DejaVuSans"));
        assertEquals(file.getPostScriptName(true), file.getPostScriptName(true));
        assertTrue(file.metrics.ascent > file.metrics.capHeight && file.metrics.capHeight > 0 && file.metrics.descent < 0);
        assertFalse(file.italic || file.fixedPitch || file.cff);
    }

    @Test
    void kerningComesFromTheKernTable() throws Exception {
        byte[] data = bytes(SANS);
        FontInfo info = new FontInfo(data);
        Glyph a = info.getGlyph('A');
        Glyph v = info.getGlyph('V');
        FontFile file = info.fontFile;
        Integer av = rawKerning(data, a.code, v.code);
        Integer va = rawKerning(data, v.code, a.code);
        assertNotNull(av);
        assertNotNull(va);
        assertTrue(av < 0);
        assertEquals((int) av, file.getKerning(a.code, v.code));
        // FontInfo scales font units to a 1000-unit em and rounds; for example, if unitsPerEm were
        // 2048, a raw value of -150 would give round(-73.24) = -73.
        assertEquals(Math.round(av * 1000f / file.head.unitsPerEm), info.getKerning(a, v));
        Glyph o = info.getGlyph('o');
        assertNull(rawKerning(data, o.code, o.code));
        // A pair that is missing from the table kerns by 0, not by null.
        assertEquals(0, info.getKerning(o, o));

        int plain = 2 * a.width + v.width;
        // Width of "AVA" at size 12 = (A + V + A widths in 1000 units + kern(A,V) + kern(V,A)) ×
        // 12 / 1000; negative kerns make it narrower than the plain sum.
        float expected = (plain + info.getKerning(a, v) + info.getKerning(v, a)) * 12 / 1000f;
        assertEquals(expected, info.getWidth("AVA", 12), 1e-4);
        assertTrue(info.getWidth("AVA", 12) < plain * 12 / 1000f);
        // Glyph.width is the hmtx advance scaled to 1000 units and rounded.
        assertEquals(Math.round(file.getAdvance(a.code) * 1000f / file.head.unitsPerEm), a.width);
    }

    @Test
    void subsetKeepsUsedOutlinesAndIds() throws Exception {
        byte[] data = bytes(SANS);
        FontInfo info = new FontInfo(data);
        info.getGlyph('A');
        Glyph accented = info.getGlyph('\u00e9');
        info.getWidth("B", 12);
        HashMap<Integer, Glyph> used = info.collectGlyphs(true);
        // Only 'A' and 'é' count as used: measuring 'B' with getWidth does not add it to the used
        // set.
        assertEquals(2, used.size());
        byte[] subset = info.fontFile.subsetFont(used);
        assertTrue(subset.length < data.length / 10);

        // The whole file sums to the magic number once head's adjustment is in.
        ByteBuffer b = ByteBuffer.wrap(subset);
        int sum = 0;
        for (int i = 0; i < subset.length; i += 4) {
            sum += b.getInt(i);
        }
        // Summing as signed ints wraps like the sfnt uint32 sum; the loop expects the subset's
        // length to be a multiple of 4.
        assertEquals(0xB1B0AFBA, sum);
        // Offset 50 in head is indexToLocFormat; 0 means that loca uses short offsets.
        assertEquals(0, b.getShort(table(subset, "head") + 50));

        Font original = awt(data, 100);
        Font reduced = awt(subset, 100);
        int idB = info.fontFile.getGlyphId('B');
        // B's id lies below é's, so B stays inside the kept id range but its outline is left out.
        assertTrue(idB < accented.code);
        for (int id : new int[] {info.fontFile.getGlyphId('A'), accented.code, idB}) {
            Rectangle2D o = original.createGlyphVector(FRC, new int[] {id}).getGlyphOutline(0).getBounds2D();
            Rectangle2D r = reduced.createGlyphVector(FRC, new int[] {id}).getGlyphOutline(0).getBounds2D();
            if (id == idB) {
                assertTrue(r.isEmpty() && !o.isEmpty());
            } else {
                assertEquals(o, r);
            }
        }
        // The subset's cmap maps é to its original id, so glyph ids are not renumbered.
        assertEquals(accented.code, reduced.createGlyphVector(FRC, "\u00e9").getGlyphCode(0));
        FontFile reparsed = new FontFile(subset);
        // numGlyphs runs up to the highest kept id, which is é here.
        assertEquals(accented.code + 1, reparsed.numGlyphs);
        assertEquals(info.fontFile.getAdvance(accented.code), reparsed.getAdvance(accented.code));
    }

    @Test
    void fullEmbeddingKeepsEveryMappedGlyph() throws Exception {
        byte[] data = bytes("/usr/share/fonts/truetype/dejavu/DejaVuSerif-Bold.ttf");
        FontInfo info = new FontInfo(data);
        HashMap<Integer, Glyph> all = info.collectGlyphs(false);
        // collectGlyphs(false) returns exactly the set of glyph ids that the character map
        // reaches.
        assertEquals(new java.util.HashSet<>(info.fontFile.characterMap.values()), all.keySet());
        byte[] font = info.fontFile.subsetFont(all);
        // Past 128 KB of outlines the subset's loca uses 32-bit offsets.
        assertEquals(1, ByteBuffer.wrap(font).getShort(table(font, "head") + 50));
        Font original = awt(data, 50);
        Font copy = awt(font, 50);
        int id = info.fontFile.getGlyphId('\u0416');
        assertEquals(original.createGlyphVector(FRC, new int[] {id}).getGlyphOutline(0).getBounds2D(),
                copy.createGlyphVector(FRC, new int[] {id}).getGlyphOutline(0).getBounds2D());
        // The copy's cmap maps the Cyrillic letter to the same id, and the outline's bounds match
        // those of the original.
        assertEquals(id, copy.createGlyphVector(FRC, "\u0416").getGlyphCode(0));
    }

    @Test
    void hexCodes() {
        assertEquals("<0041>", FontFile.toCodeHex(0x41));
        assertEquals("<20AC>", FontFile.toUtf16Hex(0x20AC));
        // Outside the BMP, a surrogate pair is written: 0x1F600 − 0x10000 = 0xF600; high = 0xD800
        // + (0xF600 >> 10) = 0xD83D; low = 0xDC00 + (0xF600 & 0x3FF) = 0xDE00.
        assertEquals("<D83DDE00>", FontFile.toUtf16Hex(0x1F600));
    }
}
