package com.melvatro.cache.img;

/**
 * An image known by its location; its bytes are loaded through the FileCache when it is written.
 */
public class CachedImage {

    public String location;

    public CachedImage(String location) {
        this.location = location;
    }
}
