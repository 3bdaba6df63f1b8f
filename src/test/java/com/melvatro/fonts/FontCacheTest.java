/*
 * Checks that FontCache maps CSS-style family lists and bold/italic flags to font faces and that
 * the FontMetrics it returns for SVG sizing are backed by the same FontInfo entries. Each test
 * builds its own cache over a FileCache. The expected face names assume specific sans, serif and
 * mono families are on the system. The second test shows that measuring through the metrics and
 * asking getFont for the same face land on shared glyph state.
 */
package com.melvatro.fonts;

import com.melvatro.cache.FileCache;
import org.junit.jupiter.api.Test;

import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

import static org.junit.jupiter.api.Assertions.*;

class FontCacheTest {

    @Test
    void loadsFacesByFamilyAndStyle() {
        FontCache cache = new FontCache(new FileCache((short) 0));
        FontInfo sans = cache.getFont("DejaVu Sans", false, false);
        assertEquals("DejaVu Sans", sans.getName());
        // assertSame shows that one FontInfo is kept per face: a list whose first name is unknown
        // falls through to the quoted generic name, and the quotes are stripped.
        assertSame(sans, cache.getFont("Arial, 'sans-serif'", false, false));
        // An unknown family with no fallback in the list still resolves, and to the sans entry
        // itself.
        assertSame(sans, cache.getFont("NoSuchFont", false, false));
        // Double quotes around a family name are removed as well, and the bold flag picks the Bold
        // face of that family.
        assertEquals("DejaVu Serif Bold", cache.getFont("\"DejaVu Serif\"", true, false).getName());
        assertEquals("DejaVu Serif Italic", cache.getFont("Georgia, serif", false, true).getName());
        FontInfo mono = cache.getFont("monospace", true, true);
        assertEquals("DejaVu Sans Mono Bold Oblique", mono.getName());
        mono.getGlyph('x');
        assertTrue(mono.fontFile.fixedPitch && mono.fontFile.italic);
        assertEquals(3, mono.fontFile.head.flags);
        assertEquals(sans.fontMetrics.getFont().getFontName(), "DejaVu Sans");
        // The AWT font behind an entry from getFont is sized at FontInfo.DEFAULT_SIZE, so its
        // metrics are not in font units.
        assertEquals(FontInfo.DEFAULT_SIZE, sans.fontMetrics.getFont().getSize2D());
    }

    @Test
    void svgMetricsComeFromTheSameFace() {
        FontCache cache = new FontCache(new FileCache((short) 0));
        // The CSS weight "700" selects the bold face, and 20f becomes the AWT font size of the
        // entry.
        FontMetrics fm = cache.getFontMetrics(null, "serif", 20f, "normal", "700", "AV", false);
        FontInfo entry = ((FontMetricsAdapter) fm).getFontEntry();
        assertEquals("DejaVu Serif Bold", entry.getName());
        assertEquals(20f, entry.fontMetrics.getFont().getSize2D());
        // stringWidth is the rounded getWidth at the same size, so pair kerning inside "AVA" is
        // part of the measured width.
        assertEquals(Math.round(entry.getWidth("AVA", 20)), fm.stringWidth("AVA"));
        assertEquals(Math.round(entry.getAscent(20)), fm.getAscent());
        // The AWT font of the entry draws the same face at the same size.
        double awt = entry.fontMetrics.getFont()
                .createGlyphVector(new FontRenderContext(null, false, true), "W").getGlyphMetrics(0).getAdvance();
        // The 0.5 tolerance allows for charWidth returning a rounded int.
        assertEquals(awt, fm.charWidth('W'), 0.5);
        // Sizing for SVG shares the glyph bookkeeping with the face.
        FontInfo face = cache.getFont("serif", true, false);
        entry.getGlyph('Q');
        // A glyph requested through the metrics entry is reported by the face from getFont, so
        // both paths share glyph bookkeeping.
        assertTrue(face.collectGlyphs(true).containsKey(face.fontFile.getGlyphId('Q')));

        // A null size falls back to DEFAULT_SIZE, and the weight "lighter" does not select bold.
        FontMetrics plain = cache.getFontMetrics(null, "serif", null, "italic", "lighter", "x", false);
        assertEquals("DejaVu Serif Italic", ((FontMetricsAdapter) plain).getFontEntry().getName());
        assertEquals(FontInfo.DEFAULT_SIZE, plain.getFont().getSize2D());
    }
}
