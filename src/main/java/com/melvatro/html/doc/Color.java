package com.melvatro.html.doc;

/**
 * An RGB colour with components from 0 to 255.
 */
public class Color {

    public int red;
    public int green;
    public int blue;

    /**
     * Stored as given; nothing here clamps to 0 to 255.
     */
    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
