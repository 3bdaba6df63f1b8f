/*
 * Represents two selectors joined by '+'. Its matcher, specificity and printed form all come from
 * both sides. If either side is null it falls back to an EmptyMatcher, to zero specificity, or to
 * a printed NULL.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class AdjacentSelector extends Selector {
    private Selector left;
    private Selector right;

    AdjacentSelector(Selector l, Selector r) {
        left = l;
        right = r;
    }

    @Override
    public SelectorMatcher toMatcher() {
        if(left != null && right != null)
            return new PairMatcher(this, left.toMatcher(), right.toMatcher());
        else
            return new EmptyMatcher(null);
    }

    @Override
    public int specificity() {
        if(left != null && right != null)
            return combineSpecificity(left.specificity(), right.specificity());
        else
            return 0;
    }

    @Override
    public void write(PrintWriter out) {
        if(left != null)
            left.write(out);
        else
            out.print("NULL");
        // A missing side prints as NULL, so the '+' always sits between two parts, for example
        // NULL+NULL when both are absent.
        out.print('+');
        if(right != null)
            right.write(out);
        else
            out.print("NULL");
    }
}
