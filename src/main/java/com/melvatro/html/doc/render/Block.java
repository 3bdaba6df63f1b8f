package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Insets;
import com.melvatro.html.doc.util.Position;

import java.io.IOException;

/**
 * A block-level box with margins, borders and paddings ({@link #getInsets()}).
 */
public class Block extends Box {
    /** The box that owns this block when it was moved out of the flow (an AbsoluteBlock). */
    public Box owner;
    protected Insets insets = new Insets(0, 0, 0, 0);

    public Block(ElementNode element) {
        super(element);
    }

    public Insets getInsets() {
        return insets;
    }

    /** The height of the block as last laid out for the width. */
    public float measureHeight(float containerWidth) {
        // Returns the stored height and ignores containerWidth, so the block must already be laid
        // out.
        return height;
    }

    /** Renders the child the entry breaks at, in this block's place. */
    public void renderEntry(RenderTarget.SortEntry entry) throws IOException {
        RenderContext c = (RenderContext) getContext();
        // Children are offset from this block, so its x, y is pushed as the origin and popped
        // afterwards.
        c.pushPosition(new Position(x, y));
        for (Node n = child; n != null; n = n.next) {
            // Only the child identical to the entry's node renders; the loop still walks the rest.
            if (entry.node == n) n.render();
        }
        c.popPosition();
    }
}
