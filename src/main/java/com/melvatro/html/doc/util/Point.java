/*
 * Base of Offset and Position; the public x and y are its only state.
 */
package com.melvatro.html.doc.util;

/**
 * Mutable 2-D point; add and subtract change this point.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void add(Point p) {
        x += p.x;
        y += p.y;
    }

    public void subtract(Point p) {
        x -= p.x;
        y -= p.y;
    }

    @Override
    public String toString() {
        // Gives x,y with no space, e.g. 1.5,2.0 for a point at (1.5, 2).
        return x + "," + y;
    }
}
