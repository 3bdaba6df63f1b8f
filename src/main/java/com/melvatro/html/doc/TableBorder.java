package com.melvatro.html.doc;

/**
 * The border of a collapsed table that the following border strokes use: width and colour.
 */
public class TableBorder {
    /**
     * Width of the collapsed border's strokes, painted in color.
     */
    public float width;
    public Color color;
}
