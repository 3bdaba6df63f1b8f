package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderTarget;

/**
 * A place in the flow another box refers to (an absolute block's static position, a named
 * destination): the node it stands before, the page entry it falls in, and the x offset.
 */
public class Anchor implements RenderNode {
    /**
     * Not set by the constructor; it stays null until assigned.
     */
    public RenderTarget.SortEntry entry;
    public float offsetX;
    public Node node;

    public Anchor(Node node, float offsetX) {
        this.node = node;
        this.offsetX = offsetX;
    }

    /**
     * Read from the node each time, so it follows the node's latest layout.
     */
    public float getY() {
        return node.getAbsoluteY();
    }

    @Override
    public int getTop() {
        return node.getTop();
    }

    @Override
    public void runPass(Pass pass) {
        node.runPass(pass);
    }
}
