package com.melvatro.cache.util;

import java.nio.charset.Charset;

/**
 * Maps charset labels (HTTP, meta, the names CacheItem gives a byte-order mark) to Java's canonical
 * names.
 */
public class EncodingNames {

    /**
     * The byte-order mark names stand for the bytes after the mark, so they get the endian-fixed
     * names. A label Java does not know is returned as it is.
     */
    public static String normalize(String encoding) {
        String label = encoding.trim();
        if (label.equalsIgnoreCase("UnicodeBig")) {
            return "UTF-16BE";
        }
        if (label.equalsIgnoreCase("UnicodeLittle")) {
            return "UTF-16LE";
        }
        try {
            // Example: "utf8" gives "UTF-8"; illegal and unsupported names both raise
            // IllegalArgumentException subtypes.
            return Charset.forName(label).name();
        }
        catch (IllegalArgumentException e) {
            // The original, untrimmed label is returned.
            return encoding;
        }
    }
}
