package com.melvatro.svg.parser;

import java.util.ArrayList;

/**
 * An SVG element whose style its text inherits (svg, g, a, text, tspan, textPath): its children
 * are the text runs and containers inside it, in document order.
 */
public class TextContainer extends TextNode {
    public SvgElement element;
    public ArrayList<TextNode> children = new ArrayList<TextNode>();

    /**
     * The style is built before parent is set, so SvgStyle cannot see the parent through this
     * object.
     */
    public TextContainer(SvgElement element, SvgContext context, TextContainer parent) {
        super(new SvgStyle(element, context));
        this.element = element;
        this.parent = parent;
    }

    /** The text-anchor of this container or the nearest ancestor that sets it ("start" when none). */
    public String getTextAnchor() {
        if (style.textAnchor != null)
            return style.textAnchor;
        // Walks up the parent chain until some ancestor sets text-anchor. Only the root container
        // (parent null) falls back to "start".
        return parent != null? parent.getTextAnchor(): "start";
    }
}
