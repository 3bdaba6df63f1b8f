package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.util.Point;

/**
 * A point of a gradient, in render units.
 */
public class GradientPoint extends Point {

    public GradientPoint(float x, float y) {
        super(x, y);
    }

    /**
     * Straight-line distance via Math.hypot, which does not overflow on squaring; for example,
     * (0,0) to (3,4) gives 5.
     */
    public float getDistance(GradientPoint other) {
        return (float) Math.hypot(x - other.x, y - other.y);
    }
}
