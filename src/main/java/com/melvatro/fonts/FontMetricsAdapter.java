package com.melvatro.fonts;

import java.awt.FontMetrics;

// TODO(fonts): smallest stand-in so TextOnPathStroke compiles; the fonts branch owns this class.
public class FontMetricsAdapter extends FontMetrics {
    private final FontInfo fontInfo;

    public FontMetricsAdapter(FontInfo fontInfo) {
        super(fontInfo.fontMetrics.getFont());
        this.fontInfo = fontInfo;
    }

    public FontInfo getFontEntry() {
        return fontInfo;
    }
}
