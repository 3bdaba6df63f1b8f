/*
 * Lays out and paints a block together with an optional shadow block attached as its child. Layout
 * renders the shadow first in an adjusted width, grows the box's extra width and height from the
 * shadow's size, and keeps the box's height at least the shadow's height plus twice SHADOW_OFFSET.
 * Painting draws the shadow under the element's opacity before the box itself, so the box covers
 * it. The extra sizes only grow, because each setter keeps the larger value.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssConstants;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Position;
import com.melvatro.html.parser.HtmlTags;

import java.io.IOException;

/**
 * Block box that can carry a shadow block, painted with the element's opacity.
 */

public final class OpacityBox extends BlockBox {
    /**
     * Margin in pixels around the shadow; twice it is added to the shadow's height and taken off
     * the width the shadow is laid out in.
     */
    public static final int SHADOW_OFFSET = 5;
    private Block shadow;
    /** Where the box itself is painted, so its shadow leaves it uncovered. */
    Point boxOrigin;
    /**
     * Raised only through setExtraHeight; getTotalHeight adds it to the base total.
     */
    public int extraHeight;
    public int extraWidth;

    public OpacityBox(final ElementNode e) {
        super(e);
    }

    @Override
    public Box attachShadow(final Box b) {
        // Null boxes, boxes without an element and boxes with display none are refused with null.
        if ((b == null) || (b.element == null) || (b.element.getDisplayMode() == CssConstants.DISPLAY_NONE)) return null;
        if (b.element.getTag() == HtmlTags.SHADOW_BLOCK) {
            // Shadow blocks are parented to this box, and a later one replaces an earlier one; any
            // other box goes to the superclass.
            b.setParent(this);
            shadow = (Block) b;
            return b;
        } else return super.attachShadow(b);
    }


    @Override
    public RenderResult renderWithFlags(final Mode mode) throws IOException {
        final RenderTarget c = getContext();
        final float cPW = c.currentWidth();


        float maxHeight = 0;
        if (shadow != null) {
            shadowPosition = new Position(getShadowX(shadowSize),
                    getShadowY(shadowSize));
            // The shadow is laid out SHADOW_OFFSET narrower on each side and wider by its spread
            // on both sides (getShadowWidth); popWidth after the shadow renders undoes it.
            final int dW = SHADOW_OFFSET * 2 - getShadowWidth(cPW);
            c.pushWidth(c.currentWidth() - dW);

            c.pushPosition(shadowPosition);
            RenderResult v = shadow.renderWithFlags(mode);
            c.popPosition();
            c.popWidth();
            // A wrapped layout counts as complete here; any other incomplete result is returned at
            // once, before the box's own content is laid out.
            if ((v == RenderResult.COMPLETE) || (c.wrapped)) {
                maxHeight = shadow.getHeight() + SHADOW_OFFSET * 2;

                final int shadowHeight = shadow.getHeight();
                // Example: shadow height 40 and shadow size 5 give extra width 20 - 2 = 18 and
                // extra height 20 - 3 = 17, because the height rounds half the size up.
                setExtraWidth(shadowHeight / 2 - getShadowSize(cPW) / 2, cPW);
                setExtraHeight(shadowHeight / 2 - (getShadowSize(cPW) + 1) / 2, cPW);

            } else return v;
        }


        final RenderResult v = super.renderWithFlags(mode);
        // The shadow's height plus both margins is a floor for the laid-out height; without a
        // shadow maxHeight stays 0.
        height = Math.max(height, maxHeight);

        return v;
    }


    @Override
    public RenderResult render() throws IOException {
        final RenderContext c = (RenderContext) getContext();
        final float cPW = c.currentWidth();
        // The shadow is painted first, so the box's background, border and text lie over it.
        if (shadow != null) {
            final Point o = c.defaultOffset();
            // Records the box's absolute origin as the context's default offset plus its own x and
            // y.
            boxOrigin = new Point(o.getX() + x, o.getY() + y);
            int shadowHeight = shadow.getHeight();
            float opacity = element.getStyle().getFloatProperty("opacity", 1f);
            // Opacity defaults to 1, and setOpacity and endOpacity are paired, both called only
            // when it is below 1.
            if (opacity < 1f) {
                c.setOpacity(opacity);
            }
            c.pushPosition(shadowPosition);
            // Pushed second and popped first: moves the shadow SHADOW_OFFSET right of left, and
            // places it vertically at the bounds height minus the box's offset, its total height,
            // half the shadow size and half the shadow height.
            c.pushPosition(new Position(left + SHADOW_OFFSET, bounds.height -
                            getOffsetY(c) - getTotalHeight(cPW) - getShadowSize(cPW) / 2 -
                            shadowHeight / 2
            ));
            shadow.render();
            if (opacity < 1f) {
                c.endOpacity();
            }

            c.popPosition();
            c.popPosition();
        }
        return super.render();
    }

    @Override
    public int getHeight(final float cPW) throws ForcedTerminationException {
        // Uses the shadow's measured height rather than its laid-out one, adds both margins, and
        // rounds the larger value.
        return Math.round(Math.max(super.getHeight(cPW),
                shadow == null ? 0 : shadow.measureHeight(cPW) + SHADOW_OFFSET * 2));
    }

    public void setExtraHeight(final int n, final float cPW) {
        // The width argument is not used, and the value never decreases, so repeated layouts keep
        // the largest extra seen.
        extraHeight = Math.max(extraHeight, n);
    }

    @Override
    public int getTotalHeight(final float cPW) {
        return super.getTotalHeight(cPW) + extraHeight;
    }

    public void setExtraWidth(final int n, final float cPW) {
        extraWidth = Math.max(extraWidth, n);
    }

    @Override
    public int getTotalWidth(final float cPW) {
        return super.getTotalWidth(cPW) + extraWidth;
    }
}
