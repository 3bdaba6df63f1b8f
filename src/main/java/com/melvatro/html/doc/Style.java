package com.melvatro.html.doc;

import com.melvatro.html.doc.util.Length;

import java.util.Map;
import java.util.TreeMap;

/**
 * The computed style of an element: the cascaded CSS properties (longhands, inherited ones
 * included, font-size in px) and the presentational HTML attributes that went into them. Styles
 * are shared through DocumentContext.intern, so they compare by cacheKey and never change.
 */
public class Style {

    public String cacheKey;
    /**
     * Read directly by StyleResolver for parent values. A TreeMap keeps names sorted, so toString
     * is the same for equal contents.
     */
    final TreeMap<String, String> properties;
    private final TreeMap<String, String> attributes;

    public Style(Map<String, String> properties, Map<String, String> attributes) {
        this.properties = new TreeMap<String, String>(properties);
        this.attributes = new TreeMap<String, String>(attributes);
    }

    public String getProperty(String name, String defaultValue) {
        String value = properties.get(name);
        return value == null ? defaultValue : value;
    }

    public int getIntProperty(String name, int defaultValue) {
        // Truncates toward zero: "12.7px" gives 12.
        return (int) getFloatProperty(name, defaultValue);
    }

    /** The value as a number (lengths in px), or the default when it is none. */
    public float getFloatProperty(String name, float defaultValue) {
        Length length = getLength(name);
        // Unset, non-fixed lengths (percent, auto) and NaN fall back to the default.
        return length.isFixed() && !Float.isNaN(length.getValue()) ? length.getValue() : defaultValue;
    }

    public Length getLength(String name) {
        return Length.parse(properties.get(name));
    }

    public String getAttributesKey() {
        // Sorted by name, so equal attributes give the same key whatever the insertion order.
        return attributes.toString();
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only cacheKey, so two styles without one are equal only when they are the same
        // object.
        return obj == this || obj instanceof Style && cacheKey != null && cacheKey.equals(((Style) obj).cacheKey);
    }

    @Override
    public int hashCode() {
        return cacheKey == null ? 0 : cacheKey.hashCode();
    }
}
