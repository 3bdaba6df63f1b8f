package com.melvatro.css;

import com.melvatro.css.util.ClassSet;

/** Matches "left + right": an element matching right whose previous sibling matched left. */
public class PairMatcher extends SelectorMatcher {
    private SelectorMatcher left;
    private SelectorMatcher right;
    private boolean previousMatched;

    PairMatcher(Selector owner, SelectorMatcher left, SelectorMatcher right) {
        super(owner);
        this.left = left;
        this.right = right;
    }

    @Override
    public void reset() {
        left.reset();
        right.reset();
        previousMatched = false;
    }

    @Override
    public MatchResult match(String elem, String id, ClassSet classes, int siblingIndex) {
        // Both sides see every element, so nested pairs ("a + b + c") keep their own state.
        MatchResult r = right.match(elem, id, classes, siblingIndex);
        // Only the immediately preceding sibling counts, since the state is overwritten for every
        // element.
        boolean follows = previousMatched;
        // Updated after right was tested, so the element is checked against its predecessor's
        // result, not its own.
        previousMatched = left.match(elem, id, classes, siblingIndex) != null;
        return follows && r != null? MatchResult.MATCHED: null;
    }
}
