package com.melvatro.css;

/**
 * Int codes of the CSS values that layout compares, and their parsing.
 */
public class CssConstants {

    /**
     * Each code is the index of its name in DISPLAY_NAMES; keep both in the same order.
     */
    public static final int DISPLAY_NONE = 0;
    public static final int DISPLAY_INLINE = 1;
    public static final int DISPLAY_BLOCK = 2;
    public static final int DISPLAY_LIST_ITEM = 3;
    public static final int DISPLAY_TABLE = 4;
    public static final int DISPLAY_TABLE_ROW_GROUP = 5;
    public static final int DISPLAY_TABLE_ROW = 6;
    public static final int DISPLAY_TABLE_CELL = 7;
    public static final int DISPLAY_TABLE_CAPTION = 8;

    private static final String[] DISPLAY_NAMES = {"none", "inline", "block", "list-item", "table",
            "table-row-group", "table-row", "table-cell", "table-caption"};

    /**
     * The code of a display value; thead/tfoot groups count as row groups, and values not listed
     * (inline-block, flex, ...) as block.
     */
    public static int getDisplayMode(String display) {
        if (display == null) {
            // No display value counts as inline, the CSS initial value.
            return DISPLAY_INLINE;
        }
        // Case and surrounding spaces are ignored.
        display = display.trim().toLowerCase();
        if (display.equals("table-header-group") || display.equals("table-footer-group")) {
            return DISPLAY_TABLE_ROW_GROUP;
        }
        for (int i = 0; i < DISPLAY_NAMES.length; i++) {
            if (DISPLAY_NAMES[i].equals(display)) {
                return i;
            }
        }
        // Every other value, including an empty one, counts as block.
        return DISPLAY_BLOCK;
    }
}
