/*
 * Matcher for a :matches() list. It builds one matcher per sub-selector when constructed, reports
 * a match when any of them matches, and resets all of them together.
 */
package com.melvatro.css;

import com.melvatro.css.util.ClassSet;

public class MatchesPseudo extends SelectorMatcher {
    private Selector[] selectors;
    private SelectorMatcher[] subpseudos;

    MatchesPseudo(Selector selector, Selector[] sub) {
        super(selector);
        // A null list leaves an empty array, so match always returns null and toString gives
        // :matches().
        if(sub != null) {
            subpseudos = new SelectorMatcher[sub.length];
            for (int i = 0; i < sub.length; i++) subpseudos[i] = sub[i].toMatcher();
        } else {
            subpseudos = new SelectorMatcher[0];
        }
        // The selectors are kept only for toString.
        this.selectors = sub;
    }

    @Override
    public void reset() {
        for (int i = 0; i < subpseudos.length; i++) {
            subpseudos[i].reset();
        }
    }

    @Override
    public MatchResult match(String elem, String id, ClassSet classes, int siblingIndex) {
        boolean matched = false;
        for(int i = 0; i < subpseudos.length; i++){
            // Once one sub-selector has matched, the rest still run so their state advances, but
            // get null id and classes and 1 instead of siblingIndex.
            MatchResult mr = subpseudos[i].match(elem, matched? null: id, matched? null: classes, matched? 1: siblingIndex);
            if (mr != null) matched = true;
        }
        // Only MATCHED or null is passed on, with no detail about which sub-selector matched.
        return matched? MatchResult.MATCHED: null;
    }
    
    @Override
    public String toString() {
        String name = ":matches(";
        for(int i = 0; selectors != null && i < selectors.length; i++){
            name += selectors[i];
            if (i < selectors.length - 1) name += ",";
        }
        return name + ")";
    }
}
