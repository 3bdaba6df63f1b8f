package com.melvatro.html.doc.render;

/**
 * A layer of page furniture (header, overlay) rendered apart from the flow.
 */
public class Layer extends Node {
    public void setOrigin(int x, int y) {
        // The origin is in whole units, unlike the float offsets of a Box.
        this.x = x;
        this.y = y;
    }
}
