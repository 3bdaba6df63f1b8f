package com.melvatro.fonts;

/**
 * A font as a flow format names it: a family (a CSS family list is allowed, the first entry is
 * used), a size in points and the style.
 */
public class FontSpec {

    /**
     * Stored as given, list and quotes included; nothing here picks the first entry.
     */
    public String family;
    public float size;
    public boolean bold;
    public boolean italic;

    public FontSpec(String family, float size, boolean bold, boolean italic) {
        this.family = family;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
    }
}
