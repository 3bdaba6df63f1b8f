package com.melvatro.html.doc.util;

/**
 * The box of a custom tag: its rectangle and tag name.
 */
public class TagBox extends LayoutBox {
    public String tag;

    public TagBox(String tag, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.tag = tag;
    }
}
