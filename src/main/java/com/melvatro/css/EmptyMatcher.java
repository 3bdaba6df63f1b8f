package com.melvatro.css;

import com.melvatro.css.util.ClassSet;

/** Matches nothing (a selector with a missing part). */
public class EmptyMatcher extends SelectorMatcher {

    EmptyMatcher(Selector owner) {
        super(owner);
    }

    @Override
    public MatchResult match(String elem, String id, ClassSet classes, int siblingIndex) {
        // null is the no-match result; there is no state for reset to clear.
        return null;
    }
}
