package com.melvatro.html.doc;

/**
 * Block-level constructs the renderers are told about.
 */
public class HtmlBlocks {
    /** A quotation block. */
    public static class HtmlQuote {
    }
}
