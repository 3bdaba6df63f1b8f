package com.melvatro.css;

import java.util.LinkedHashMap;

/** One selector with its declarations (property names in lower case, values trimmed). */
public class CssRule {
    public Selector selector;
    public LinkedHashMap<String, String> declarations;

    /**
     * All selectors of one selector list share this map, so changing it changes all their rules.
     */
    public CssRule(Selector selector, LinkedHashMap<String, String> declarations) {
        this.selector = selector;
        this.declarations = declarations;
    }
}
