/*
 * A Point that starts at the origin when built without coordinates.
 */
package com.melvatro.html.doc.util;

public class Position extends Point {
    public Position() {
        super(0, 0);
    }

    public Position(float x, float y) {
        super(x, y);
    }
}
