package com.melvatro.html.doc.render;

/**
 * The rows of a section; getCell gives a row's first cell.
 */
public class RowList {
    private final TableSection section;

    public RowList(TableSection section) {
        this.section = section;
    }

    public int size() {
        return section.getRowCount();
    }

    public TableCell getCell(int row) {
        return section.rows.get(row).isEmpty() ? null : section.rows.get(row).get(0);
    }
}
