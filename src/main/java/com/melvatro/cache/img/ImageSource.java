package com.melvatro.cache.img;

/**
 * An image to draw, known by where it comes from.
 */
public class ImageSource {
    /**
     * Kept as given; it is neither trimmed nor resolved here.
     */
    public final String location;

    public ImageSource(String location) {
        this.location = location;
    }
}
