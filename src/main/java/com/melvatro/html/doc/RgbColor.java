package com.melvatro.html.doc;

/**
 * An RGB colour as the renderers pass it around; components from 0 to 255.
 */
public class RgbColor extends Color {

    public RgbColor(int red, int green, int blue) {
        super(red, green, blue);
    }
}
