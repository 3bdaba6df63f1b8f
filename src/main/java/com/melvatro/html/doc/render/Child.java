package com.melvatro.html.doc.render;

/**
 * A child render target's node and its offset in the parent target.
 */
public class Child {
    public Node node;
    public float offsetY;

    public Child(Node node, float offsetY) {
        this.node = node;
        this.offsetY = offsetY;
    }
}
