package com.melvatro.html.doc.util;

/**
 * Box edges resolved to render units: left/top/right/bottom are the margins (or, for
 * RenderContext.getCurrentPadding, the paddings), plus the border and padding widths.
 */
public class Insets {
    public float left, top, right, bottom;
    public float borderLeft, borderTop, borderRight, borderBottom;
    public float paddingLeft, paddingTop, paddingRight, paddingBottom;

    /**
     * Only the margins are set here; the border and padding widths start at 0 until assigned.
     */
    public Insets(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    /** Border plus padding on the left and right. */
    public float horizontal() {
        // Margins are left out: a 2 border and 5 padding on each side give 14.
        return borderLeft + paddingLeft + borderRight + paddingRight;
    }

    /** Border plus padding on the top and bottom. */
    public float vertical() {
        return borderTop + paddingTop + borderBottom + paddingBottom;
    }
}
