package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.BaseRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Position;

import java.io.IOException;
import java.util.List;

/**
 * A box of an element. Layout is renderWithFlags (the width to fill is the context's current
 * width), painting is render (the box draws at the context's current position plus its x, y).
 */
public abstract class Box extends RenderBox implements LayoutContext {
    public ElementNode element;
    protected Box parent;
    /** The render target of the tree (set on the root box; others ask their parent). */
    protected RenderTarget context;
    public float left;
    public LayoutBox bounds = new LayoutBox(0, 0, 0, 0);

    public Box(ElementNode element) {
        this.element = element;
        if (element != null && element.getStyle() != null) {
            float size = element.getStyle().getFloatProperty("font-size", Element.DEFAULT_FONT_SIZE);
            // A font-size of zero or less is ignored, so referenceSize keeps the value it had
            // before.
            if (size > 0) referenceSize = size;
        }
    }

    public RenderTarget getContext() {
        // Only the root holds the target. Every other box walks up to the nearest ancestor that
        // has one, and a box with neither a context nor a parent returns null.
        return context != null || parent == null ? context : parent.getContext();
    }

    public void setContext(RenderTarget context) {
        this.context = context;
    }

    public void setParent(Box parent) {
        this.parent = parent;
    }

    @Override
    public RenderBox getParentBox() {
        return parent;
    }

    @Override
    public Length getStyleWidth() {
        return element == null || element.getStyle() == null ? Length.parse(null) : element.getStyle().getLength("width");
    }

    @Override
    public boolean isPositioned() {
        if (element == null || element.getStyle() == null) return false;
        String p = element.getStyle().getProperty("position", "static");
        return !"static".equals(p);
    }

    /** Places the box at (x, y) in its parent. */
    public void setOffset(float x, float y) {
        // x and left are kept equal, and bounds mirrors the offset so layout and painting read the
        // same position.
        this.x = left = x;
        this.y = y;
        bounds.x = x;
        bounds.y = y;
    }

    /** Lays the box out in the context's current width. */
    public RenderResult renderWithFlags(Mode mode) throws IOException {
        // The base box has nothing to lay out; it only copies its current size into bounds.
        bounds.width = width;
        bounds.height = height;
        return RenderResult.COMPLETE;
    }

    @Override
    public RenderResult render() throws IOException {
        RenderContext c = (RenderContext) getContext();
        // The push makes (x, y) the origin for paint and for the children. The pop below must
        // match it, or later siblings draw shifted.
        c.pushPosition(new Position(x, y));
        // A context that is not a BaseRenderer always paints; a BaseRenderer paints only while
        // isPainting is true.
        if (!(c instanceof BaseRenderer) || ((BaseRenderer) c).isPainting()) paint(c);
        super.render();
        c.popPosition();
        return RenderResult.COMPLETE;
    }

    /** Paints the box's own decoration at the context's current position. */
    protected void paint(RenderContext c) throws IOException {
    }

    /** True when the box lies wholly above the current page, so painting it is done. */
    public boolean isRendered() throws IOException {
        RenderContext c = (RenderContext) getContext();
        // Example: base y -500, absolute y 300 and height 150 give -50, so the box is done. A
        // height of 250 gives 50, so the box still reaches the page.
        return c.getBaseY() + getAbsoluteY() + height <= 0;
    }

    /** Renders the children whose top lies between entries n1 and n2 of the sorted entries. */
    public RenderResult renderInRange(List<RenderTarget.SortEntry> entries, int n1, int n2) throws IOException {
        // The range is half-open, [from, to). With n1 of 0 or less, or n2 past the end, that side
        // is unbounded.
        int from = n1 <= 0 ? Integer.MIN_VALUE : entries.get(n1 - 1).getPosition();
        int to = n2 >= entries.size() ? Integer.MAX_VALUE : entries.get(n2).getPosition();
        RenderContext c = (RenderContext) getContext();
        c.pushPosition(new Position(x, y));
        // A child is tested by its top only, so one that starts before from is skipped even if it
        // reaches into the range.
        for (Node n = child; n != null; n = n.next) {
            int top = n.getTop();
            if (top >= from && top < to) n.render();
        }
        c.popPosition();
        return RenderResult.COMPLETE;
    }

    public int getLeft() {
        return Math.round(x);
    }

    public float getWidth() {
        return width;
    }

    /** Takes a box as this box's shadow; a plain box has none and adds it as a child. */
    public Box attachShadow(Box b) {
        if (b == null) return null;
        // The parent is set before the box is added, so the shadow can reach the render target
        // through its parent.
        b.setParent(this);
        addChild(b);
        return b;
    }

    public StringBuilder toStringBuilder(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) sb.append("  ");
        return sb;
    }

    public StringBuilder toStringBuilder(int flags, int indent) {
        StringBuilder sb = toStringBuilder(indent);
        sb.append(this).append(" ").append(x).append(",").append(y).append(" ").append(width).append("x").append(height).append('\n');
        for (Node n = child; n != null; n = n.next) {
            if (n instanceof Box) sb.append(((Box) n).toStringBuilder(flags, indent + 1));
        }
        return sb;
    }

    @Override
    public String toString() {
        return element == null ? getClass().getSimpleName() : element.toString();
    }
}
