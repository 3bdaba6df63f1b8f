package com.melvatro.html.parser;

import java.util.HashMap;

/**
 * Int ids of the HTML tags the renderer tells apart. TEXT marks text nodes, UNKNOWN any tag not
 * listed, SHADOW_BLOCK the box that layout adds for a box-shadow.
 */
public class HtmlTags {

    public static final int TEXT = 0;
    public static final int UNKNOWN = 1;
    public static final int SHADOW_BLOCK = 2;
    public static final int HTML = 3;
    public static final int HEAD = 4;
    public static final int TITLE = 5;
    public static final int BODY = 6;
    public static final int STYLE = 7;
    public static final int LINK = 8;
    public static final int META = 9;
    public static final int SCRIPT = 10;
    public static final int DIV = 11;
    public static final int SPAN = 12;
    public static final int P = 13;
    public static final int H1 = 14;
    public static final int H2 = 15;
    public static final int H3 = 16;
    public static final int H4 = 17;
    public static final int H5 = 18;
    public static final int H6 = 19;
    public static final int A = 20;
    public static final int B = 21;
    public static final int STRONG = 22;
    public static final int I = 23;
    public static final int EM = 24;
    public static final int U = 25;
    public static final int BR = 26;
    public static final int HR = 27;
    public static final int IMG = 28;
    public static final int UL = 29;
    public static final int OL = 30;
    public static final int LI = 31;
    public static final int TABLE = 32;
    public static final int CAPTION = 33;
    public static final int THEAD = 34;
    public static final int TBODY = 35;
    public static final int TFOOT = 36;
    public static final int TR = 37;
    public static final int TD = 38;
    public static final int TH = 39;
    public static final int COL = 40;
    public static final int COLGROUP = 41;
    public static final int PRE = 42;
    public static final int CODE = 43;
    public static final int BLOCKQUOTE = 44;
    public static final int SVG = 45;

    private static final String[] NAMES = {"#text", "", "#shadow", "html", "head", "title", "body", "style",
            "link", "meta", "script", "div", "span", "p", "h1", "h2", "h3", "h4", "h5", "h6", "a", "b", "strong",
            "i", "em", "u", "br", "hr", "img", "ul", "ol", "li", "table", "caption", "thead", "tbody", "tfoot",
            "tr", "td", "th", "col", "colgroup", "pre", "code", "blockquote", "svg"};

    private static final HashMap<String, Integer> IDS = new HashMap<String, Integer>();

    static {
        for (int i = HTML; i < NAMES.length; i++) {
            IDS.put(NAMES[i], i);
        }
    }

    /** The id of a tag name (any case); UNKNOWN for names not listed. */
    public static int getTag(String name) {
        Integer id = IDS.get(name.toLowerCase());
        return id == null ? UNKNOWN : id;
    }
}
