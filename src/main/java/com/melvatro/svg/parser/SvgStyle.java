/*
 * Holds the presentation attributes read from one SVG element: position, shifts, fill and stroke
 * colours, stroke width, font properties, text anchor and startOffset. Values the element does not
 * set stay null, which lets TextNode fall back to its parent.
 */
package com.melvatro.svg.parser;

import java.awt.Color;

public class SvgStyle {

    public Float x, dx,  
        y, dy;
    public Color fill, stroke;
    public Float strokeWidth;

    String fontFamily;
    Float fontSize;
    String fontWeight;
    String fontStyle;
    String textAnchor;
    public String startOffset;

    public SvgStyle() {}

    public boolean matches(SvgStyle style) {
        return true;
    }

    public SvgStyle(SvgElement node, SvgContext context) {

        x = node.getFloat("x");
        y = node.getFloat("y");
        dx = node.getFloat("dx");
        dy = node.getFloat("dy");

        fill = node.getColor("fill", context);
        stroke = node.getColor("stroke", context);
        strokeWidth = node.getFloat("stroke-width");
        // A stroke colour without an explicit width gets width 1. This runs before the next check,
        // so whenever a stroke colour is given the width is non-null afterwards.
        if (strokeWidth == null && stroke != null) {
            strokeWidth = new Float(1.0F);
        }
        // A positive width with no stroke colour borrows the fill, or black when there is no fill;
        // e.g. stroke-width 2 with a red fill gives a red stroke of width 2.
        if (stroke == null && strokeWidth != null && strokeWidth > 0.0F) {
            stroke = fill != null ? fill : Color.BLACK;
        }

        fontFamily = node.getString("font-family");
        // Font size is resolved against the context's base font size, or against null when no
        // context is passed.
        fontSize = node.getLength("font-size", context != null ? context.baseFontSize : null);
        fontWeight = node.getString("font-weight");
        fontStyle = node.getString("font-style");

        textAnchor = node.getString("text-anchor");
        startOffset = node.getString("startOffset");
    }

    /**
     * The copy carries colours, stroke width, font fields and text anchor; x, y, dx, dy and
     * startOffset stay null in it.
     */
    public SvgStyle copy() {
        SvgStyle style = new SvgStyle();

        style.fill = fill;
        style.stroke = stroke;
        style.strokeWidth = strokeWidth;
        style.fontFamily = fontFamily;
        style.fontSize = fontSize;
        style.fontWeight = fontWeight;
        style.fontStyle = fontStyle;
        style.textAnchor = textAnchor;

        return style;
    }
}
