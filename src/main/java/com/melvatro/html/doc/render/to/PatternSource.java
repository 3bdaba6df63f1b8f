/*
 * Holds the two colours and two GradientPoint ends of a gradient as public, mutable fields; the
 * constructor only stores its arguments and checks nothing.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.Color;

/**
 * A two-colour gradient from startPoint (startColor) to endPoint (endColor).
 */
public class PatternSource {

    public Color startColor;
    public Color endColor;
    public GradientPoint startPoint;
    public GradientPoint endPoint;

    public PatternSource(Color startColor, Color endColor, GradientPoint startPoint, GradientPoint endPoint) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
}
