package com.melvatro.css;

import com.melvatro.css.util.ClassSet;

/**
 * Matches one selector against the elements of a sibling list, fed one by one in document order
 * after reset(); siblingIndex is the element's 1-based index among its element siblings.
 */
public abstract class SelectorMatcher {
    protected Selector selector;

    /**
     * reset() must be called before each sibling list, or stateful matchers such as PairMatcher
     * carry over the previous list's state.
     */
    protected SelectorMatcher(Selector selector) {
        this.selector = selector;
    }

    /** Starts a new sibling list; matchers that keep no state have nothing to clear. */
    public void reset() {
    }

    /** Returns null when the element does not match. */
    public abstract MatchResult match(String elem, String id, ClassSet classes, int siblingIndex);
}
