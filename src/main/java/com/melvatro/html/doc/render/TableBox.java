/*
 * Lays out and paints an HTML table. finish must run once all sections and columns are added: it
 * settles the column count, pads missing columns and gives each cell its column index.
 * renderWithFlags then reads the border spacing, asks the column layout for minimum and maximum
 * widths, picks the table width, lets the layout place the columns and renders each cell at its
 * column offset, stretching the cells of a row to its tallest. render either paints the children
 * or, for a renderer that writes RTF tables, sends each row as cells of text with matching column
 * widths.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.BaseRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Dimension;
import com.melvatro.html.doc.util.Length;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table: sections of rows of cells, columns sized by TableColumnLayout2, cells placed at the
 * column positions with the border spacing between them.
 */
public class TableBox extends BlockBox {
    private final List<TableSection> sections = new ArrayList<TableSection>();
    private final List<TableColumn> columns = new ArrayList<TableColumn>();
    /**
     * Left edge of each column from the first column's start, plus one trailing entry for the
     * right end, so a cell spanning columns k to k+n-1 reaches from entry k to entry k+n; finish
     * sizes it to the column count plus one.
     */
    private float[] columnPositions = new float[1];
    private final BoxLayout layout = new TableColumnLayout2(this);
    /**
     * Width for the columns alone, set twice per render: first from the container, then from the
     * chosen table width.
     */
    private float availableWidth;
    private float borderSpacing;
    public float tableWidth;

    public TableBox(ElementNode element) {
        super(element);
    }

    public void addSection(TableSection section) {
        sections.add(section);
    }

    public void addColumn(TableColumn column) {
        columns.add(column);
    }

    /** Settles the column count and the cells' slots once all rows are added. */
    public void finish() {
        // The count is the larger of the declared columns and the widest row of any section; two
        // col entries and a row with cells of span 1 and 2 give 3.
        int cols = columns.size();
        for (TableSection s : sections) cols = Math.max(cols, s.getColumnCount());
        while (columns.size() < cols) columns.add(new TableColumn(Length.auto(), 1));
        // Every section gets the same column count, so rows shorter than it get empty slots at
        // their end.
        for (TableSection s : sections) s.buildSlots(cols);
        columnPositions = new float[cols + 1];
    }

    public Iterable<TableSection> getSections() {
        return sections;
    }

    public TableBody getBody() {
        // Only the first section is read as the body; a table with no sections gives null.
        return sections.isEmpty() ? null : new TableBody(sections.get(0));
    }

    public int getColumnCount() {
        return columns.size();
    }

    public TableColumn getColumn(int index) {
        return columns.get(index);
    }

    /** The number of cells that start in the column. */
    public int getCellCount(int column) {
        int n = 0;
        for (TableSection s : sections) {
            for (int r = 0; r < s.getRowCount(); r++) {
                // A slot counts only when a cell owns it and it is that cell's first slot, so a
                // cell spanning three columns adds one to its first column only; empty trailing
                // slots have no owner.
                if (s.getCellAt(r, column) != null && !s.getSlot(r, column).spanned) n++;
            }
        }
        return n;
    }

    public Length getTableWidth() {
        return getStyleWidth();
    }

    public Length getWidthLength() {
        return getTableWidth();
    }

    /** The width left to the columns, without the spacing between them. */
    public float getAvailableWidth() {
        return availableWidth;
    }

    public float getContentWidth() {
        return getAvailableWidth();
    }

    public float getMinWidth() {
        return layout.cachedMinWidth;
    }

    public float getBorderSpacing() {
        return borderSpacing;
    }

    public float getCellSpacing() {
        return getBorderSpacing();
    }

    /** The em base for fixed lengths. */
    public float getBaseSize() {
        return referenceSize;
    }

    /** Borders, paddings and the outer border spacing on the left and right. */
    public float getHorizontalInsets() {
        // 2 * borderSpacing stands for the spacing before the first and after the last column.
        return insets.horizontal() + 2 * borderSpacing;
    }

    public void setColumnPosition(int column, float x) {
        columnPositions[column] = x;
    }

    public float getColumnPosition(int column) {
        return columnPositions[column];
    }

    private void readSpacing(float cw) {
        computeInsets(cw);
        borderSpacing = 0;
        // Spacing stays 0 for collapsed borders or no style. Only the first token of
        // border-spacing, the horizontal value, is read and used for rows too: "4px 2px" gives 4.
        // A non-fixed length such as a percent leaves it 0.
        if (element.getStyle() != null && !"collapse".equals(element.getStyle().getProperty("border-collapse", null))) {
            String v = element.getStyle().getProperty("border-spacing", "0").trim().split("\\s+")[0];
            Length l = Length.parse(v);
            if (l.isFixed() && !l.isInvalid()) borderSpacing = l.toPixels(cw, element);
        }
    }

    /** The width between the outer spacings that the columns and their spacing take. */
    private float columnsWidth(float tableWidth) {
        // With table width 300, borders and paddings of 10, spacing 4 and 3 columns: 300 - (10 +
        // 8) - 2 * 4 = 274.
        return tableWidth - getHorizontalInsets() - Math.max(0, getColumnCount() - 1) * borderSpacing;
    }

    @Override
    public RenderResult renderWithFlags(Mode mode) throws IOException {
        RenderTarget c = getContext();
        c.checkTermination();
        float cw = c.currentWidth();
        readSpacing(cw);
        // insets.left and insets.right are taken off the container width; the table's borders,
        // paddings and spacing stay inside outer.
        float outer = Math.max(0, cw - insets.left - insets.right);
        int cols = getColumnCount();
        float extra = getHorizontalInsets() + Math.max(0, cols - 1) * borderSpacing;
        availableWidth = columnsWidth(outer);
        layout.reset();
        // The layout gets outer less the spacing between columns; its Dimension carries the
        // minimum width in width and the maximum in height, and extra adds back the insets and all
        // spacing.
        Dimension d = layout.computeLayoutSize(outer - Math.max(0, cols - 1) * borderSpacing);
        float min = d.width + extra, max = d.height + extra;
        Length w = getTableWidth();
        // A fixed or percent width is taken but never below the minimum; otherwise the table fits
        // between them: min 120, max 500 and outer 400 give 400, while max 300 gives 300.
        if ((w.isFixed() || w.isPercent()) && !w.isInvalid()) {
            tableWidth = Math.max(min, w.toPixels(cw, element));
        } else {
            tableWidth = Math.max(min, Math.min(max, outer));
        }
        // Recomputed from the chosen width before layoutColumns, so the columns share the table's
        // width rather than the container's.
        availableWidth = columnsWidth(tableWidth);
        layout.layoutColumns(mode, c);
        // Cells are added again below on each render, so clearing first keeps them from being
        // added twice.
        clearChildren();
        float x0 = insets.borderLeft + insets.paddingLeft + borderSpacing;
        float y = insets.borderTop + insets.paddingTop + borderSpacing;
        for (TableSection s : sections) {
            for (List<TableCell> row : s.rows) {
                float rowHeight = 0;
                for (TableCell cell : row) {
                    int last = cell.columnIndex + cell.getColSpan();
                    // Positions include the spacing after each column, so it comes off unless the
                    // cell ends at the last column: 3 columns of 100 with spacing 4 give positions
                    // 0, 104, 208, 308; a cell in column 0 gets 100, one spanning columns 1 and 2
                    // gets 204.
                    float cellWidth = columnPositions[last] - columnPositions[cell.columnIndex] - (last < cols ? borderSpacing : 0);
                    // The cell takes its width from the context, so it is pushed just for this
                    // cell and popped right after.
                    c.pushWidth(cellWidth);
                    cell.renderWithFlags(mode);
                    c.popWidth();
                    cell.setOffset(x0 + columnPositions[cell.columnIndex], y);
                    rowHeight = Math.max(rowHeight, cell.height);
                }
                // Every cell of the row is rendered before any is stretched, since the row height
                // is the tallest cell's; only then are they added as children, in row order.
                for (TableCell cell : row) {
                    cell.setRowHeight(rowHeight);
                    addChild(cell);
                }
                // The spacing after the last row serves as the outer spacing at the bottom.
                y += rowHeight + borderSpacing;
            }
        }
        width = tableWidth;
        height = y + insets.paddingBottom + insets.borderBottom;
        bounds.width = width;
        bounds.height = height;
        return RenderResult.COMPLETE;
    }

    /**
     * A format that writes tables itself (RTF) gets each row as cells of text (onTableCell)
     * instead of the painted cells.
     */
    @Override
    public RenderResult render() throws IOException {
        RenderContext c = (RenderContext) getContext();
        // Contexts that are not a BaseRenderer, or whose format does not write RTF, get the cells
        // painted as children.
        if (!(c instanceof BaseRenderer) || !((BaseRenderer) c).supportsRtf()) return super.render();
        // In the measuring pass nothing is written.
        if (!((BaseRenderer) c).isPainting()) return RenderResult.COMPLETE;
        for (TableSection s : sections) {
            for (List<TableCell> row : s.rows) {
                RtfCell[] cells = new RtfCell[row.size()];
                float rowHeight = 0;
                for (int i = 0; i < cells.length; i++) {
                    TableCell cell = row.get(i);
                    StringBuilder text = new StringBuilder();
                    LineBox.Run run = collectText(cell, text, null);
                    // the width to the next cell's column, so that the rows' cell edges line up
                    float width = columnPositions[cell.columnIndex + cell.getColSpan()] - columnPositions[cell.columnIndex];
                    // Runs of whitespace become single spaces and the ends are trimmed, which also
                    // drops the space collectText puts before the first line.
                    cells[i] = new RtfCell(text.toString().trim().replaceAll("\\s+", " "), width);
                    cells[i].header = "th".equalsIgnoreCase(cell.element.getName());
                    // A cell with no text run keeps RtfCell's own font and colour; otherwise the
                    // first run's font goes with its size rounded.
                    if (run != null) {
                        cells[i].font = ((BaseRenderer) c).fontSpec(run.font, Math.round(run.size), run.bold, run.italic);
                        cells[i].color = run.color;
                    }
                    rowHeight = Math.max(rowHeight, cell.height);
                }
                // Each row carries the table width and its tallest cell's height; owner, CSS class
                // and part are null.
                c.onTableCell(cells, null, false, true, false, null, tableWidth, rowHeight, null, null);
            }
        }
        return RenderResult.COMPLETE;
    }

    /** Appends the text of node's lines; returns first or, when null, the first text run met. */
    private static LineBox.Run collectText(Node node, StringBuilder text, LineBox.Run first) {
        // Depth first: each line box adds a space and then its pieces, other nodes are searched in
        // turn with first passed along, so the earliest run without an image wins.
        for (Node n = node.getChild(); n != null; n = n.next) {
            if (n instanceof LineBox) {
                text.append(' ');
                for (LineBox.Piece p : ((LineBox) n).pieces) {
                    text.append(p.text);
                    if (first == null && p.run.image == null) first = p.run;
                }
            } else {
                first = collectText(n, text, first);
            }
        }
        return first;
    }

    @Override
    protected float getOuterWidth(float cw, boolean min) {
        try {
            // Same measuring as renderWithFlags but on the whole container width, and it also
            // counts insets.left and insets.right, so the result is the width the table takes in
            // its container.
            readSpacing(cw);
            layout.reset();
            Dimension d = layout.computeLayoutSize(cw);
            float extra = getHorizontalInsets() + Math.max(0, getColumnCount() - 1) * borderSpacing + insets.left + insets.right;
            return (min ? d.width : d.height) + extra;
        } catch (IOException e) {
            // getOuterWidth cannot throw IOException, so it goes out as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
