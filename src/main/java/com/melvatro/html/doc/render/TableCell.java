package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.util.Length;

/**
 * A table cell: a block that fills its columns' width. Its minimum and maximum widths are
 * cached until the column layout resets them (-32768 = unknown).
 */
public class TableCell extends BlockBox {
    private final TableBox table;
    private final int colspan;
    public int columnIndex;
    public float minWidthCache = -32768.0f;
    public float maxWidthCache = -32768.0f;
    public float widthCache = -32768.0f;
    public int layoutWidthCache = -32768;

    public TableCell(ElementNode element, TableBox table) {
        super(element);
        this.table = table;
        colspan = span(element == null ? null : element.getAttribute("colspan"));
        setParent(table);
    }

    /** A span attribute's value: 1 to 1000, 1 when absent or no number. */
    static int span(String value) {
        try {
            // Clamped to 1..1000. Example: " 3" gives 3, "0" or "-2" give 1, "5000" gives 1000,
            // and "x" gives 1.
            return value == null ? 1 : Math.max(1, Math.min(1000, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public TableBox getTable() {
        return table;
    }

    public int getColSpan() {
        return colspan;
    }

    public int getColspan() {
        return getColSpan();
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public boolean hasBackground() {
        return element.getStyle() != null && element.getStyle().getProperty("background-color", null) != null
                && !"transparent".equals(element.getStyle().getProperty("background-color", null));
    }

    public boolean hasBorder() {
        // A border exists when the total insets exceed the paddings alone.
        return getInsetsWidth(0) > insets.paddingLeft + insets.paddingRight;
    }

    public boolean hasChildren() {
        return !content.isEmpty();
    }

    public boolean hasText() {
        return !element.getText().trim().isEmpty();
    }

    /** The cell's width property. */
    public Length getWidthSpec(float availableWidth) {
        return getStyleWidth();
    }

    public Length getLength(int index) {
        return getWidthSpec(0);
    }

    /** The border-box width the length gives the cell. */
    public float resolveWidth(Length length, float availableWidth) {
        return length.resolve(availableWidth, referenceSize) + getInsetsWidth(availableWidth);
    }

    public float getMinWidth(float availableWidth) {
        // Computed once until reset. A fixed width raises the minimum. Example: content 40 +
        // insets 10 = 50; a width of 80 resolves to 80 + 10 = 90.
        if (minWidthCache == -32768.0f) {
            minWidthCache = getContentMinWidth(availableWidth) + getInsetsWidth(availableWidth);
            Length w = getStyleWidth();
            if (w.isFixed() && !w.isInvalid()) minWidthCache = Math.max(minWidthCache, resolveWidth(w, availableWidth));
        }
        return minWidthCache;
    }

    public float getMaxWidth(float availableWidth) {
        if (maxWidthCache == -32768.0f) {
            // Never below the minimum, so max >= min always holds.
            maxWidthCache = Math.max(getMinWidth(availableWidth), getContentMaxWidth(availableWidth) + getInsetsWidth(availableWidth));
        }
        return maxWidthCache;
    }

    /** A cell fills the width its columns give it. */
    @Override
    protected float contentWidth(float cw) {
        // insets.left and insets.right are zeroed, so they take no room out of the width the
        // columns give. The result is never below 0.
        insets.left = insets.right = 0;
        return Math.max(0, cw - insets.horizontal());
    }

    /** Stretches the cell to the row's height. */
    public void setRowHeight(float rowHeight) {
        // Shorter cells grow to the row's height, so all cells of a row end at the same line.
        height = rowHeight;
        bounds.height = rowHeight;
    }
}
