package com.melvatro.html.doc.render;

/**
 * The body section of a table as TableColumnLayout reads it.
 */
public class TableBody {
    private final TableSection section;

    public TableBody(TableSection section) {
        this.section = section;
    }

    public RowList getRows() {
        // A new view on each call. RowList reads the section when asked, so rows added later are
        // counted.
        return new RowList(section);
    }
}
