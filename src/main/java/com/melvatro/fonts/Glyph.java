package com.melvatro.fonts;

/**
 * One glyph of a font as a text run uses it.
 */
public class Glyph {

    /** The glyph id, written in the content as the CID. */
    public int code;
    /** The code point mapped to this glyph. */
    public int unicode;
    /** The advance width in 1/1000 em. */
    public int width;
    /** The code point when it lies outside the Basic Multilingual Plane, else 0. */
    public int extendedCode;

    public Glyph(int code, int unicode, int width) {
        this.code = code;
        this.unicode = unicode;
        this.width = width;
        // Set once from unicode: 0x1F600 keeps its value, 0x41 gives 0. Changing unicode later
        // does not update it.
        this.extendedCode = unicode > 0xFFFF ? unicode : 0;
    }
}
