/*
 * Represents one run of SVG text with its own style, whose font and fill values fall back to the
 * parent container whenever the style leaves them null. Text is kept with whitespace runs
 * collapsed to single spaces. getTextWidth returns 0 until loadFontMetrics has fetched metrics
 * from the font factory, using the resolved family, size, style and weight; after that the metrics
 * are cached on the node.
 */
package com.melvatro.svg.parser;

import com.melvatro.html.doc.elements.TextFormatter;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class TextNode {
    public TextContainer parent;
    public String text;
    public SvgStyle style;
    public FontMetrics fontMetrics;

    public void setText(String text) {
        // Each run of whitespace, including tabs and newlines, becomes one space; the argument
        // must be non-null or replaceAll throws.
        this.text = text.replaceAll("\\s+", " ").replaceAll("(\\s)\\1", " ");
    }

    /**
     * Each piece is collapsed on its own, so a space ending the current text and one starting the
     * piece both remain.
     */
    public void appendText(String text) {
        text = text.replaceAll("\\s+", " ").replaceAll("(\\s)\\1", " ");
        if (this.text == null) {
            this.text = text;
        } else {
            this.text += text;
        }
    }

    public String describe() {
        return style.x + ", " + style.y + " " + style.fill + ": " + text;
    }

    public float getTextWidth() {
        if (fontMetrics == null || text == null) {
            return 0;
        }

        // The width is measured on the text as reformatted by TextFormatter, not on the raw
        // string.
        String value = TextFormatter.format(text, false, true);

        return fontMetrics.stringWidth(value);
    }

    public TextNode() {}

    public TextNode(SvgStyle style) {
        this.style = style;
    }

    public void loadFontMetrics(SvgContext context, Graphics2D g2, FontFactory fontLib, boolean isSVG12)
    {
        // Metrics are fetched only once; a node that already has metrics, including ones given
        // through setFontMetrics, keeps them.
        if (fontMetrics == null) {
            fontMetrics = fontLib.getFontMetrics(
                    g2, getFontFamily(), getFontSize(), getFontStyle(), getFontWeight(), text, isSVG12
            );
        }
    }

    /**
     * Each getter returns this node's value if set, else the parent's resolved value, else null;
     * style must be non-null here.
     */
    public String getFontFamily() {
        if (style.fontFamily != null) {
            return style.fontFamily;
        } else if (parent != null) {
            return parent.getFontFamily();
        }

        return null;
    }

    public Float getFontSize() {
        if (style.fontSize != null) {
            return style.fontSize;
        } else if (parent != null) {
            return parent.getFontSize();
        }

        return null;
    }

    public String getFontStyle() {
        if (style.fontStyle != null) {
            return style.fontStyle;
        } else if (parent != null) {
            return parent.getFontStyle();
        }

        return null;
    }

    public String getFontWeight() {
        if (style.fontWeight != null) {
            return style.fontWeight;
        } else if (parent != null) {
            return parent.getFontWeight();
        }

        return null;
    }

    public Color getFill() {
        if (style.fill != null) {
            return style.fill;
        } else if (parent != null) {
            return parent.getFill();
        }

        return null;
    }

    public FontMetrics getFontMetrics() {
        return fontMetrics;
    }

    public void setFontMetrics(FontMetrics fontMetrics) {
        this.fontMetrics = fontMetrics;
    }
}
