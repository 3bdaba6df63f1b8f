package com.melvatro.html.doc.render;

/**
 * The rows of a section; getCell gives the first row's cell in a column.
 */
public class RowList {
    private final TableSection section;

    public RowList(TableSection section) {
        this.section = section;
    }

    public int size() {
        return section.getRowCount();
    }

    public TableCell getCell(int column) {
        // Always row 0. It gives the slot's owner, so a spanned slot gives the spanning cell and
        // an empty slot gives null.
        return section.getCellAt(0, column);
    }
}
