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
    /** Width the content takes unbroken, computed by the PreferredWidth pass. */
    public float preferredWidth;

    public Node getChild() {
        return child;
    }

    /**
     * Appends at the tail through lastChild. The node's next is cleared so that the chain ends at
     * the new node, even if the node was linked in another list.
     */
    public void addChild(Node node) {
        node.parentNode = this;
        node.next = null;
        if (child == null) child = node;
        else lastChild.next = node;
        lastChild = node;
    }

    public void clearChildren() {
        // Only the head and tail are dropped. The former children keep their next links and
        // parentNode, and addChild resets both when a node is added again.
        child = lastChild = null;
    }

    /** The node's upper edge measured from the top of the document. */
    public float getAbsoluteY() {
        // Sums y up the parent chain, so the cost grows with depth. Example: a parent at y 10
        // under the root, and a child at y 5 in it, gives 15.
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

    @Override
    public void runPass(Pass pass) {
        for (Node n = child; n != null; n = n.next) n.runPass(pass);
        // Children run first, so their preferredWidth is set before measurePreferredWidth reads
        // it.
        if (pass == Pass.PreferredWidth) preferredWidth = measurePreferredWidth();
    }

    /** The width the node takes unbroken, for the PreferredWidth pass: here its widest child's. */
    protected float measurePreferredWidth() {
        float widest = 0;
        for (Node n = child; n != null; n = n.next) widest = Math.max(widest, n.preferredWidth);
        return widest;
    }

    /** Paints the node and its children into the current context. */
    public RenderResult render() throws IOException {
        for (Node n = child; n != null; n = n.next) n.render();
        return RenderResult.COMPLETE;
    }
}
