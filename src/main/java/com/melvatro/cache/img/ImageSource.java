package com.melvatro.cache.img;

/**
 * An image to draw: where it comes from and its pixel size.
 */
public class ImageSource {
    public final String location;
    public final int width;
    public final int height;

    public ImageSource(String location, int width, int height) {
        this.location = location;
        this.width = width;
        this.height = height;
    }
}
