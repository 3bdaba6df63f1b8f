package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

/**
 * Render tree node: children are linked through {@link #next}. x and y are the node's offset in
 * its parent (render units, y grows downward), width and height its border box.
 */
public abstract class Node implements RenderNode {
    public Node next;
    protected Node child;
    protected Node lastChild;
    protected Node parentNode;
    public float x;
    public float y;
    public float width;
    public float height;

    public Node getChild() {
        return child;
    }

    public void addChild(Node node) {
        node.parentNode = this;
        node.next = null;
        if (child == null) child = node;
        else lastChild.next = node;
        lastChild = node;
    }

    public void clearChildren() {
        child = lastChild = null;
    }

    /** The node's upper edge measured from the top of the document. */
    public float getAbsoluteY() {
        return (parentNode == null ? 0 : parentNode.getAbsoluteY()) + y;
    }

    @Override
    public int getTop() {
        return Math.round(getAbsoluteY());
    }

    public int getHeight() {
        return Math.round(height);
    }

    /**
     * The vertical room the node takes in the flow, so a page-break entry on a node sorts at the
     * node's upper edge (SortEntry: top - height + spacing).
     */
    public int computeSpacing() {
        return getHeight();
    }

    /** The layout keeps no state per pass: renderWithFlags computes the widths. */
    @Override
    public void runPass(Pass pass) {
    }

    /** Paints the node and its children into the current context. */
    public RenderResult render() throws IOException {
        for (Node n = child; n != null; n = n.next) n.render();
        return RenderResult.COMPLETE;
    }
}
