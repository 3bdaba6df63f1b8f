package com.melvatro.fonts;

import java.awt.FontMetrics;

// TODO(fonts): smallest stand-in so TextOnPathStroke compiles; the fonts branch owns FontInfo.
public class FontInfo {
    public FontMetrics fontMetrics;
}
