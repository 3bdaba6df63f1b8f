package com.melvatro.html.doc.util;

/**
 * The rectangle an element occupies, in render units (y grows downward).
 */
public class ElementBox {

    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * x,y is the top-left corner; y + height is the bottom edge, since y grows downward.
     */
    public ElementBox(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
