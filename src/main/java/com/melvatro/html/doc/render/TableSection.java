package com.melvatro.html.doc.render;

import java.util.ArrayList;
import java.util.List;

/**
 * A row group of a table (thead, tbody, tfoot): its rows of cells and the grid of slots the
 * cells occupy (a cell spanning n columns owns n slots; all but the first are spanned).
 */
public class TableSection {
    public static class Slot {
        public final boolean spanned;
        private final TableCell owner;

        public Slot(TableCell owner, boolean spanned) {
            this.owner = owner;
            this.spanned = spanned;
        }

        public TableCell getOwner() {
            return owner;
        }
    }

    public final List<List<TableCell>> rows = new ArrayList<List<TableCell>>();
    private Slot[][] slots;

    public void addRow(List<TableCell> row) {
        rows.add(row);
    }

    /** The number of columns the widest row takes. */
    public int getColumnCount() {
        int cols = 0;
        for (List<TableCell> row : rows) {
            int n = 0;
            // The row's width in columns is the sum of its cells' spans, not its cell count.
            for (TableCell cell : row) n += cell.getColSpan();
            cols = Math.max(cols, n);
        }
        return cols;
    }

    /** Places the cells in the grid of cols columns and tells each its column. */
    public void buildSlots(int cols) {
        // Every row gets cols slots. cols must be at least getColumnCount, or a row's cells would
        // not fit.
        slots = new Slot[rows.size()][cols];
        for (int r = 0; r < rows.size(); r++) {
            int col = 0;
            for (TableCell cell : rows.get(r)) {
                cell.columnIndex = col;
                // Example: cells A (span 2) and B: slot 0 holds A, slot 1 holds A marked spanned,
                // and slot 2 holds B.
                for (int k = 0; k < cell.getColSpan(); k++) slots[r][col + k] = new Slot(cell, k > 0);
                col += cell.getColSpan();
            }
            // Slots past a short row's cells have no owner, so getCellAt gives null there.
            for (; col < cols; col++) slots[r][col] = new Slot(null, false);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public Slot getSlot(int row, int column) {
        return slots[row][column];
    }

    public TableCell getCellAt(int row, int column) {
        return slots[row][column].getOwner();
    }
}
