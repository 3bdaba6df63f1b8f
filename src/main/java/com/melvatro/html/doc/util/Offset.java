/*
 * A Point under another type name; it adds no state of its own.
 */
package com.melvatro.html.doc.util;

public class Offset extends Point {
    public Offset(float x, float y) {
        super(x, y);
    }
}
