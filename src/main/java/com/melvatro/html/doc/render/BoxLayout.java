package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.LayoutStatus;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Dimension;

/**
 * Column layout of a table. Two algorithms extend it, each with its own vocabulary
 * (TableColumnLayout: layout/constrainSize/layoutCells; TableColumnLayout2:
 * computeLayoutSize/adjustMinSize/layoutColumns); each pair names one step, so either name
 * reaches the algorithm's own implementation.
 */
public class BoxLayout {
    public TableBox table;
    /**
     * -1 means no width has been computed yet; reset sets it back.
     */
    public float cachedWidth = -1;
    public float computedWidth;
    /**
     * reset restores this same starting value.
     */
    public float lastWidth = -32768.0f;
    public float cachedMinWidth;

    public BoxLayout(TableBox table) {
        this.table = table;
    }

    /** Minimum and maximum width of the columns for the available width. */
    public Dimension layout(float availableWidth) throws ForcedTerminationException {
        // layout and computeLayoutSize call each other, as do constrainSize/adjustMinSize and
        // layoutCells/layoutColumns. A subclass must override one of each pair, or the call
        // recurses until the stack overflows.
        return computeLayoutSize(availableWidth);
    }

    public Dimension computeLayoutSize(float availableWidth) throws ForcedTerminationException {
        return layout(availableWidth);
    }

    public Dimension constrainSize(float minWidth, float width) {
        return adjustMinSize(minWidth, width);
    }

    public Dimension adjustMinSize(float minWidth, float width) {
        return constrainSize(minWidth, width);
    }

    /** Sets the table's column positions. */
    public RenderResult layoutCells(Box.Mode mode, RenderTarget target) throws ForcedTerminationException {
        // Any status but DONE becomes an incomplete result carrying target.
        return layoutColumns(mode, target) == LayoutStatus.DONE ? RenderResult.COMPLETE : new RenderResult(target);
    }

    public LayoutStatus layoutColumns(LayoutContext.Mode mode, RenderTarget target) throws ForcedTerminationException {
        return layoutCells(mode, target) == RenderResult.COMPLETE ? LayoutStatus.DONE : LayoutStatus.PENDING;
    }

    /** Collects the column widths for the available width. */
    public void calculateColumnWidths(float availableWidth) throws ForcedTerminationException {
        // cachedWidth records the available width that computedWidth was computed for.
        computedWidth = layout(availableWidth).width;
        cachedWidth = availableWidth;
    }

    /** Forgets what was computed, so the next layout starts afresh. */
    public void reset() {
        cachedWidth = -1;
        lastWidth = -32768.0f;
    }

    /** The width the percent columns ask for, rounded. */
    public int getPercentWidth() {
        return Math.round(computedWidth);
    }
}
