package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.util.Length;

/**
 * A node with a box: parent box, style width and font size (referenceSize, the em base).
 */
public abstract class RenderBox extends Node {
    public float referenceSize = Element.DEFAULT_FONT_SIZE;

    public abstract RenderBox getParentBox();

    /** The style width, Undefined when the box has no element. */
    public abstract Length getStyleWidth();

    /** True when the width follows the container (auto or percent). */
    public boolean isFlexible() {
        Length w = getStyleWidth();
        // Only a fixed length makes a box not flexible. A box without an element reports
        // Undefined, so it counts as flexible.
        return w.isAuto() || w.isUndefined() || w.isPercent() || w.isRelative();
    }

    public abstract boolean isPositioned();
}
