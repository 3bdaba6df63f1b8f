package com.melvatro.html.doc.render;

import com.melvatro.html.doc.util.Length;

/**
 * A table column from a col element: its width and the number of columns it spans.
 */
public class TableColumn {
    private final Length width;
    private final int span;

    public TableColumn(Length width, int span) {
        this.width = width;
        // Spans below 1 become 1, so every column covers at least one grid column.
        this.span = Math.max(1, span);
    }

    public Length getColumnWidth() {
        return width;
    }

    public Length getWidthLength() {
        return getColumnWidth();
    }

    public int getSpan() {
        return span;
    }

    public int getColspan() {
        return getSpan();
    }
}
