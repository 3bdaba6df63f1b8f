/*
 * Holds the parts of one compound selector and builds a CompoundMatcher that tests them against
 * one element at a time. Attribute conditions and :matches lists become child matchers, created
 * once per matcher, while type, id and classes are compared directly. Specificity adds 1 for a
 * type, 65536 for an id, each attribute condition's own specificity, and 256 per class or :matches
 * list. write prints the selector back in CSS syntax, printing "*" only when no part is set.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.ArrayList;

import com.melvatro.css.util.ClassSet;

/**
 * A compound selector: an optional type (null for any), an optional id, classes, attribute
 * conditions and :matches(...) lists, as in "p.note", "#top" or "a[href^=http]".
 */
public class SimpleSelector extends Selector {
    String type;
    String id;
    ArrayList<String> classes = new ArrayList<String>();
    ArrayList<AttributeSelector> attributes = new ArrayList<AttributeSelector>();
    ArrayList<Selector[]> matches = new ArrayList<Selector[]>();

    @Override
    public SelectorMatcher toMatcher() {
        return new CompoundMatcher();
    }

    @Override
    public int specificity() {
        int s = type != null? 1: 0;
        if (id != null)
            s = combineSpecificity(s, 65536);
        for (AttributeSelector a : attributes)
            s = combineSpecificity(s, a.specificity());
        // For example, "p.a.b" gives 1 + 256 * 2 = 513.
        return combineSpecificity(s, 256 * (classes.size() + matches.size()));
    }

    @Override
    public void write(PrintWriter out) {
        if (type != null)
            out.print(type);
        else if (id == null && classes.isEmpty() && attributes.isEmpty() && matches.isEmpty())
            out.print('*');
        if (id != null)
            out.print("#" + id);
        for (String c : classes)
            out.print("." + c);
        for (AttributeSelector a : attributes)
            a.write(out);
        for (Selector[] list : matches)
            out.print(new MatchesPseudo(this, list));
    }

    private class CompoundMatcher extends SelectorMatcher {
        private SelectorMatcher[] conditions;

        CompoundMatcher() {
            super(SimpleSelector.this);
            // One slot per attribute condition and per :matches list, filled in that order,
            // attributes first.
            conditions = new SelectorMatcher[attributes.size() + matches.size()];
            int n = 0;
            for (AttributeSelector a : attributes)
                conditions[n++] = a.toMatcher();
            for (Selector[] list : matches)
                conditions[n++] = new MatchesPseudo(SimpleSelector.this, list);
        }

        @Override
        public void reset() {
            for (SelectorMatcher m : conditions)
                m.reset();
        }

        @Override
        public MatchResult match(String elem, String id, ClassSet classSet, int siblingIndex) {
            // Every condition sees every element, so stateful ones (pairs inside :matches) advance.
            boolean ok = true;
            for (SelectorMatcher m : conditions)
                if (m.match(elem, id, classSet, siblingIndex) == null)
                    ok = false;
            // The type is compared ignoring case, so a type "p" matches an element named "P". The
            // id and classes are case-sensitive.
            if (type != null && !type.equalsIgnoreCase(elem))
                return null;
            if (SimpleSelector.this.id != null && !SimpleSelector.this.id.equals(id))
                return null;
            // A class test needs a ClassSet; when it is null, any selector that names a class
            // fails.
            for (String c : classes)
                if (classSet == null || !classSet.contains(c))
                    return null;
            // The conditions' combined result counts only once type, id and classes have all
            // passed.
            return ok? MatchResult.MATCHED: null;
        }
    }
}
