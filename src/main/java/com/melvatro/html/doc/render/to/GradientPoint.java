package com.melvatro.html.doc.render.to;

/**
 * A point of a gradient, in render units.
 */
public class GradientPoint {

    public float x;
    public float y;

    public GradientPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getDistance(GradientPoint other) {
        return (float) Math.hypot(x - other.x, y - other.y);
    }
}
