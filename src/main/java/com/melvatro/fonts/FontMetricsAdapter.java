package com.melvatro.fonts;

import java.awt.FontMetrics;

/**
 * AWT font metrics answered from a FontInfo's own widths (with kerning) and vertical metrics, at
 * the size of the FontInfo's AWT metrics.
 */
public class FontMetricsAdapter extends FontMetrics {

    private final FontInfo fontInfo;
    private final float size;

    public FontMetricsAdapter(FontInfo fontInfo) {
        super(loadedFont(fontInfo));
        this.fontInfo = fontInfo;
        this.size = fontInfo.getSize();
    }

    private static java.awt.Font loadedFont(FontInfo fontInfo) {
        if (fontInfo.fontFile == null) {
            fontInfo.loadFontFile();
        }
        return fontInfo.fontMetrics.getFont();
    }

    public FontInfo getFontEntry() {
        return fontInfo;
    }

    @Override
    public int getAscent() {
        return Math.round(fontInfo.getAscent(size));
    }

    @Override
    public int getDescent() {
        return Math.round(fontInfo.getDescent(size));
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
        return Math.round(fontInfo.getWidth(str, size));
    }

    @Override
    public int[] getWidths() {
        int[] widths = new int[256];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = charWidth(i);
        }
        return widths;
    }
}
