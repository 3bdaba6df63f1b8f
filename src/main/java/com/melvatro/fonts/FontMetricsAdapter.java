package com.melvatro.fonts;

import java.awt.FontMetrics;

/**
 * AWT font metrics answered from a FontInfo's own widths (with kerning) and vertical metrics, at
 * the size of the FontInfo's AWT metrics.
 */
public class FontMetricsAdapter extends FontMetrics {

    private final FontInfo fontInfo;

    /** Metrics of a derived FontInfo (FontInfo.derive), whose AWT metrics are set. */
    public FontMetricsAdapter(FontInfo fontInfo) {
        // fontMetrics is null until the file is loaded, so the FontInfo must be loaded or derived
        // first.
        super(fontInfo.fontMetrics.getFont());
        this.fontInfo = fontInfo;
    }

    public FontInfo getFontEntry() {
        return fontInfo;
    }

    @Override
    public int getAscent() {
        // Ascent and descent come from the font file rounded to whole units; leading and max
        // advance stay AWT's.
        return Math.round(fontInfo.getAscent(fontInfo.getSize()));
    }

    @Override
    public int getDescent() {
        return Math.round(fontInfo.getDescent(fontInfo.getSize()));
    }

    @Override
    public int getLeading() {
        return fontInfo.fontMetrics.getLeading();
    }

    @Override
    public int getMaxAdvance() {
        return fontInfo.fontMetrics.getMaxAdvance();
    }

    @Override
    public int charWidth(int codePoint) {
        // Measured as a string so a supplementary code point counts as one glyph.
        return stringWidth(new String(Character.toChars(codePoint)));
    }

    @Override
    public int charWidth(char ch) {
        return charWidth((int) ch);
    }

    @Override
    public int charsWidth(char[] data, int off, int len) {
        return stringWidth(new String(data, off, len));
    }

    @Override
    public int stringWidth(String str) {
        return Math.round(fontInfo.getWidth(str, fontInfo.getSize()));
    }

    @Override
    public int[] getWidths() {
        // The first 256 code points, each measured alone, without kerning.
        int[] widths = new int[256];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = charWidth(i);
        }
        return widths;
    }
}
