/*
 * A mutable width and height pair, with no checks on the values.
 */
package com.melvatro.html.doc.util;

public class Dimension {
    public float width;
    public float height;

    public Dimension(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
