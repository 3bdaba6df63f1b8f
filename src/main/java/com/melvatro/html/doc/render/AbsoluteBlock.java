/*
 * Places an absolutely positioned child block relative to its containing block and renders it
 * there. The rendering methods push the position from computeOffset onto the render context, let
 * the child render, and then pop what was pushed so the context's position stack stays balanced.
 * computeOffset starts from the anchor, when one is set and has an entry. Right and bottom then
 * override it, followed by left and top, so left wins over right and top wins over bottom. The
 * z-index is copied from the child's style each time the flagged render runs.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Insets;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Position;

import java.io.IOException;
import java.util.List;

/**
 * Wraps an absolutely positioned block. The child is reparented to the containing block and owned
 * by this box, and it is placed from its anchor or its left/top/right/bottom style.
 */
public class AbsoluteBlock extends Box {
    /**
     * The wrapped block; isRendered reports true at once when it is null.
     */
    public Block child;
    /**
     * When set and holding an entry, it supplies the starting x and y offsets; in renderInRange a
     * non-null anchor also shifts the pushed position left by the current left padding.
     */
    public Anchor anchor;
    /**
     * Copied from the child's z-index style, default 0, on each renderWithFlags call; stays 0
     * until the first one.
     */
    public int zIndex;

    /**
     * The box and the block both get the containing block as parent, so computeOffset measures
     * against that block's padding box, and the block records this box as its owner.
     */
    public AbsoluteBlock(final Block block, final Block containing) {
        super(null);
        setParent(containing);
        block.setParent(containing);
        block.owner = this;
        this.child = block;
    }

    @Override
    public RenderResult render() throws IOException {
        final RenderContext c = (RenderContext) getContext();
        applyPosition();

        new Position(0, child.getTop() - c.getBaseY());
        final RenderResult v = child.render();
        c.popPosition();
        return v;
    }

    @Override
    public boolean isRendered() throws IOException {
        final RenderContext c = (RenderContext) getContext();
        if (child == null) return true;
        // Two positions are pushed, the top offset here and computeOffset's in applyPosition, so
        // two pops follow.
        c.pushPosition(new Position(0, getTop() - c.getBaseY()));
        applyPosition();
        boolean v = child.isRendered();
        c.popPosition();
        c.popPosition();
        return v;
    }

    @Override
    public RenderResult renderWithFlags(final Mode mode) throws IOException {
        final RenderResult v = child.renderWithFlags(mode);
        // Read after the child has rendered; a missing z-index gives 0.
        zIndex = child.element.getStyle().getIntProperty("z-index", 0);
        return v;
    }

    @Override
    public RenderResult renderInRange(final List<RenderTarget.SortEntry> entries, final int n1, final int n2) throws IOException {
        final RenderContext c = (RenderContext) getContext();

        final int top = getTop();
        final float baseY = c.getBaseY();
        c.pushPosition(new Position((anchor == null) ? 0 : -c.getCurrentPadding().getLeft(), top - baseY));
        applyPosition();
        final RenderResult v = child.renderInRange(entries, n1, n2);
        c.popPosition();
        c.popPosition();

        return v;
    }

    /**
     * Each call pushes exactly one position, and the caller owns the matching pop.
     */
    private void applyPosition() {
        getContext().pushPosition(computeOffset());
    }

    // offset from the anchor, replaced by right/bottom and then by left/top when these are set;
    // unset sides are auto
    private Position computeOffset() {
        RenderContext c = (RenderContext) getContext();

        // the containing block's padding box
        final Insets in = ((Block) parent).getInsets();
        final float cW = parent.width - in.borderLeft - in.borderRight;
        final float cH = parent.height - in.borderTop - in.borderBottom;
        Length r;
        float x = 0, y = 0;

        // An anchor without an entry is ignored, so x and y stay 0 unless a side property is set.
        if ((anchor != null) && (anchor.entry != null)) {
            y = anchor.getY() - c.getBaseY();
            x = anchor.offsetX;
        }

        int o;
        r = child.element.getStyle().getLength("right");
        // Right places the child's right margin edge that far from the containing block's right
        // edge. For example, width 400, child width 100, margins 0 and right 20 give x = 280.
        if (!r.isAuto() && !r.isUndefined()) {
            o = r.toPixels(cW, child.element);
            x = cW - o - child.getWidth() - child.getInsets().left - child.getInsets().right;
        }

        // Bottom places the child's bottom margin edge that far above the containing block's
        // bottom edge; height 300, child height 50, insets 0 and bottom 10 give y = 240.
        r = child.element.getStyle().getLength("bottom");
        if (!r.isAuto() && !r.isUndefined()) {
            o = r.toPixels(cW, child.element);
            y = cH - o - child.getHeight() - child.getInsets().top - child.getInsets().bottom;
        }

        // Left and top are applied last, so when left and right, or top and bottom, are both set,
        // left and top win.
        r = child.element.getStyle().getLength("left");
        if (!r.isAuto() && !r.isUndefined()) {
            x = r.toPixels(cW, child.element);
        }

        r = child.element.getStyle().getLength("top");
        if (!r.isAuto() && !r.isUndefined()) {
            y = r.toPixels(cW, child.element);
        }

        return new Position(x, y);
    }

    @Override
    public int getTop() {
        // The cast truncates the float offset toward zero, so 12.7 becomes 12.
        return (int) computeOffset().getY();
    }

    @Override
    public int getLeft() {
        return (int) computeOffset().getX();
    }

    @Override
    public StringBuilder toStringBuilder(final int flags, final int indent) {
        final StringBuilder sb = toStringBuilder(indent);

        // These are the raw left and top styles resolved against a width of 0, not computeOffset's
        // result; they appear only in the debug text.
        final int x0 = child.element.getStyle().getLength("left").toPixels(0, child.element);
        final int y0 = child.element.getStyle().getLength("top").toPixels(0, child.element);

        final StringBuilder sb0 = new StringBuilder(sb);
        sb0.append("<abs " + x0 + ", " + y0 + ">\n");
        sb0.append(child.toStringBuilder(flags, indent + 1));
        return sb0;
    }


    @Override
    public String toString() {
        return "[abs " + child.toString() + "]";
    }


    public void setAnchor(final Anchor a) {
        anchor = a;
    }

    public void renderAt(final RenderTarget.SortEntry entry) throws IOException {
        final RenderContext c = (RenderContext) getContext();
        // Only the top offset is pushed here, without computeOffset, before the single entry is
        // rendered.
        c.pushPosition(new Position(0, getTop() - c.getBaseY()));
        child.renderEntry(entry);
        c.popPosition();
    }
}
