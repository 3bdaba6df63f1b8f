package com.melvatro.cache.img;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.FileCache;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An image known by its location; its bytes are loaded through the FileCache when it is written.
 */
public class CachedImage {

    public String location;

    public CachedImage(String location) {
        this.location = location;
    }

    /**
     * The picture the cache loads for the location, or null when it cannot be loaded (the cache
     * reports that) or is no picture ImageIO reads.
     */
    public BufferedImage read(FileCache cache) throws ForcedTerminationException {
        // An empty location never reaches the cache; other locations are loaded without the async
        // loader.
        byte[] bytes = location.isEmpty() ? null : cache.getItem(location, false).getBytes();
        try {
            // ImageIO.read returns null for data no registered reader understands, so unsupported
            // formats also give null.
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }
}
