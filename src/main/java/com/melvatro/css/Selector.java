/*
 * Base of parsed selectors. Each builds a fresh matcher, reports its packed specificity, and
 * writes itself back as CSS text, which toString captures.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A parsed selector. Specificity is packed: type 1, class/attribute/pseudo-class 256, id 65536.
 */
public abstract class Selector {

    public abstract SelectorMatcher toMatcher();

    public abstract int specificity();

    public abstract void write(PrintWriter out);

    /**
     * The parts are simply added; for example, one id and two classes give 65536 + 512 = 66048.
     */
    protected static int combineSpecificity(int a, int b) {
        return a + b;
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        write(out);
        out.flush();
        return sw.toString();
    }
}
