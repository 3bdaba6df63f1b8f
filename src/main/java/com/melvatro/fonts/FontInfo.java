package com.melvatro.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One font face as text uses it: the parsed TrueType file, the glyphs used so far (embedded later
 * as a subset), widths with kerning, and the AWT metrics of the same file.
 */
public class FontInfo {

    /** The size of the AWT font behind {@link #fontMetrics} unless a size is derived (CSS medium). */
    public static final float DEFAULT_SIZE = 16;

    /**
     * Set last in loadFontFile, so a non-null value means awtFont and fontMetrics are set too;
     * ensureLoaded tests only this field.
     */
    public FontFile fontFile;
    public FontMetrics fontMetrics;

    private final byte[] data;
    private final float size;
    private Font awtFont;
    /** Glyphs by code point, and the used ones by glyph id; shared with derived sizes. */
    private final HashMap<Integer, Glyph> glyphs;
    private final HashMap<Integer, Glyph> usedGlyphs;

    /** A face over the bytes of a TrueType file; the file is parsed on first use. */
    public FontInfo(byte[] data) {
        this.data = data;
        this.size = DEFAULT_SIZE;
        this.glyphs = new HashMap<>();
        this.usedGlyphs = new HashMap<>();
    }

    /**
     * The base is loaded first so that fontFile and awtFont are copied non-null. The glyph maps
     * are the same objects, so glyphs used through any size end up in one subset.
     */
    private FontInfo(FontInfo base, float size, Graphics2D g2) {
        base.ensureLoaded();
        this.data = base.data;
        this.size = size;
        this.glyphs = base.glyphs;
        this.usedGlyphs = base.usedGlyphs;
        this.fontFile = base.fontFile;
        this.awtFont = base.awtFont;
        this.fontMetrics = metricsOf(awtFont.deriveFont(size), g2);
    }

    /**
     * The same face, sharing its file and used glyphs, with {@link #fontMetrics} at the given
     * size, taken from g2 when it is not null.
     */
    public FontInfo derive(float size, Graphics2D g2) {
        return new FontInfo(this, size, g2);
    }

    /**
     * The file is parsed by FontFile before AWT sees it. A failure of either is thrown unchecked
     * before fontFile is assigned, so fontFile keeps its earlier value and an unloaded face is
     * tried again on next use.
     */
    public synchronized void loadFontFile() {
        try {
            FontFile file = new FontFile(data);
            awtFont = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
            fontMetrics = metricsOf(awtFont.deriveFont(size), null);
            fontFile = file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (FontFormatException e) {
            throw new UncheckedIOException(new IOException("Font rejected by AWT: " + e.getMessage(), e));
        }
    }

    /**
     * Without a Graphics2D, a 1x1 image supplies the metrics, with fractional metrics on so
     * advances are not rounded to whole pixels.
     */
    private static FontMetrics metricsOf(Font font, Graphics2D g2) {
        if (g2 != null) {
            return g2.getFontMetrics(font);
        }
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        try {
            return g.getFontMetrics(font);
        } finally {
            g.dispose();
        }
    }

    private FontFile ensureLoaded() {
        synchronized (this) {
            if (fontFile == null) {
                loadFontFile();
            }
            return fontFile;
        }
    }

    /**
     * Caches the glyph without marking it used, so measuring text adds nothing to the subset.
     * Advance in 1/1000 em: 1024 units in a 2048-unit em gives 500.
     */
    private Glyph lookup(int codePoint) {
        FontFile file = ensureLoaded();
        synchronized (glyphs) {
            Glyph glyph = glyphs.get(codePoint);
            if (glyph == null) {
                int id = file.getGlyphId(codePoint);
                glyph = new Glyph(id, codePoint, Math.round(file.getAdvance(id) * 1000f / file.head.unitsPerEm));
                glyphs.put(codePoint, glyph);
            }
            return glyph;
        }
    }

    /** The glyph of a code point (.notdef when the font lacks it), marked as used. */
    public Glyph getGlyph(int codePoint) {
        Glyph glyph = lookup(codePoint);
        // Both maps are guarded by the glyphs lock. Keyed by glyph id, so when two code points
        // share a glyph the first one's Glyph is kept.
        synchronized (glyphs) {
            usedGlyphs.putIfAbsent(glyph.code, glyph);
        }
        return glyph;
    }

    /**
     * The glyphs to embed, by glyph id: the used ones in subset mode, otherwise every glyph the
     * character map reaches. The map is a copy.
     */
    public HashMap<Integer, Glyph> collectGlyphs(boolean subsetMode) {
        FontFile file = ensureLoaded();
        // Full embedding marks every mapped code point used, so the copy holds those plus anything
        // already used.
        if (!subsetMode) {
            for (Integer codePoint : file.characterMap.keySet()) {
                getGlyph(codePoint);
            }
        }
        synchronized (glyphs) {
            return new HashMap<>(usedGlyphs);
        }
    }

    /** The pair kerning in 1/1000 em (negative moves the right glyph closer). */
    public int getKerning(Glyph left, Glyph right) {
        FontFile file = ensureLoaded();
        // Looked up by glyph id and scaled like widths: -100 units at 2048 per em gives -49.
        return Math.round(file.getKerning(left.code, right.code) * 1000f / file.head.unitsPerEm);
    }

    /** The advance of the text at the font size, with pair kerning, in the size's units. */
    public float getWidth(String text, float fontSize) {
        // Summed in 1/1000 em and scaled once at the end: 1500 at size 12 gives 18. Empty text
        // gives 0.
        int total = 0;
        Glyph previous = null;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            Glyph glyph = lookup(codePoint);
            total += glyph.width;
            if (previous != null) {
                // Kerning applies between each pair of consecutive glyphs only.
                total += getKerning(previous, glyph);
            }
            previous = glyph;
        }
        return total * fontSize / 1000f;
    }

    public float getAscent(float fontSize) {
        FontFile file = ensureLoaded();
        return file.metrics.ascent * fontSize / file.head.unitsPerEm;
    }

    /** The descent below the baseline, as a positive value. */
    public float getDescent(float fontSize) {
        FontFile file = ensureLoaded();
        // The font's descent lies below the baseline as a negative value, hence the sign change.
        return -file.metrics.descent * fontSize / file.head.unitsPerEm;
    }

    public String getName() {
        return ensureLoaded().getFullName();
    }

    /** The size of {@link #fontMetrics}. */
    public float getSize() {
        return size;
    }
}
