package com.melvatro.html.parser;

import java.util.HashMap;

/**
 * Int ids of the HTML tags the renderer tells apart. TEXT marks text nodes, UNKNOWN any other tag
 * (its name stays on the node), SHADOW_BLOCK the box that layout adds for a box-shadow. The ids of
 * h1 to h6 follow each other.
 */
public class HtmlTags {

    /**
     * Each id indexes NAMES, so a new tag needs its constant and its name at the same position.
     */
    public static final int TEXT = 0;
    public static final int UNKNOWN = 1;
    public static final int SHADOW_BLOCK = 2;
    public static final int HEAD = 3;
    public static final int TITLE = 4;
    public static final int BODY = 5;
    public static final int STYLE = 6;
    public static final int LINK = 7;
    /**
     * Because H1 to H6 are consecutive, tag - H1 + 1 gives the level: H3 gives 10 - 8 + 1 = 3.
     */
    public static final int H1 = 8;
    public static final int H2 = 9;
    public static final int H3 = 10;
    public static final int H4 = 11;
    public static final int H5 = 12;
    public static final int H6 = 13;
    public static final int A = 14;
    public static final int BR = 15;
    public static final int IMG = 16;
    public static final int TABLE = 17;
    public static final int THEAD = 18;
    public static final int TBODY = 19;
    public static final int TFOOT = 20;
    public static final int TR = 21;
    public static final int TD = 22;
    public static final int TH = 23;
    public static final int COL = 24;
    public static final int COLGROUP = 25;
    public static final int SVG = 26;

    private static final String[] NAMES = {"#text", "", "#shadow", "head", "title", "body", "style", "link",
            "h1", "h2", "h3", "h4", "h5", "h6", "a", "br", "img", "table", "thead", "tbody",
            "tfoot", "tr", "td", "th", "col", "colgroup", "svg"};

    private static final HashMap<String, Integer> IDS = new HashMap<String, Integer>();

    static {
        // Starts at HEAD, so "#text", "" and "#shadow" are never mapped, and getTag never returns
        // TEXT or SHADOW_BLOCK.
        for (int i = HEAD; i < NAMES.length; i++) {
            IDS.put(NAMES[i], i);
        }
    }

    /** The id of a tag name (any case); UNKNOWN for names not listed. */
    public static int getTag(String name) {
        // A null name throws NullPointerException.
        Integer id = IDS.get(name.toLowerCase());
        return id == null ? UNKNOWN : id;
    }
}
