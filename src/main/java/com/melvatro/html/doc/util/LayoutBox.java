package com.melvatro.html.doc.util;

/**
 * A rectangle of the layout in render units (y grows downward), as the render context's calls
 * pass it.
 */
public class LayoutBox extends ElementBox {
    /**
     * Adds nothing to ElementBox; it only marks the box as a layout rectangle.
     */
    public LayoutBox(float x, float y, float width, float height) {
        super(x, y, width, height);
    }
}
