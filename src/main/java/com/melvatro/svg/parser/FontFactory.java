package com.melvatro.svg.parser;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Gives SVG text the metrics of a font chosen by its CSS properties.
 */
public interface FontFactory {

    /**
     * The metrics for the family (a CSS list), size (null for the default), font-style and
     * font-weight values; g2 is the target graphics and text the text to draw.
     */
    FontMetrics getFontMetrics(Graphics2D g2, String family, Float size, String style, String weight,
                               String text, boolean isSVG12);
}
