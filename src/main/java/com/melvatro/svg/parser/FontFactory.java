package com.melvatro.svg.parser;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

// TODO(fonts): the fonts branch owns this interface; this copy follows CONTRACTS.md until it lands.
/** Gives SVG text the metrics of a font chosen by its CSS properties (size may be null). */
public interface FontFactory {
    FontMetrics getFontMetrics(Graphics2D g2, String family, Float size, String style, String weight,
                               String text, boolean isSVG12);
}
