/*
 * Matches one attribute condition, such as [lang|=en]. It reads the attribute's value from the
 * element's ClassSet and applies the operator's rule to it. A missing attribute, or a null
 * ClassSet, never matches.
 */
package com.melvatro.css;

import com.melvatro.css.util.ClassSet;

/** Tests one attribute of the element, read from its ClassSet. */
public class AttributeMatcher extends SelectorMatcher {
    private String attribute;
    private String operator;
    private Expression value;

    AttributeMatcher(Selector owner, String namespace, String attribute, String operator, Expression value) {
        super(owner);
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public MatchResult match(String elem, String id, ClassSet classes, int siblingIndex) {
        String actual = classes == null? null: classes.getAttribute(attribute);
        return actual != null && test(actual)? MatchResult.MATCHED: null;
    }

    private boolean test(String actual) {
        // With no value, as in [title], the attribute only has to be present.
        if (value == null)
            return true;
        String v = value.value;
        switch (operator) {
            case "=":
                return actual.equals(v);
            case "~=":
                // An empty value, or one containing whitespace, can never equal a single
                // whitespace-separated token, so it fails at once.
                if (v.isEmpty() || v.matches(".*\\s.*"))
                    return false;
                for (String token : actual.trim().split("\\s+"))
                    if (token.equals(v))
                        return true;
                return false;
            case "|=":
                // "en" matches "en" and "en-US" but not "english".
                return actual.equals(v) || actual.startsWith(v + "-");
            case "^=":
                // For ^=, $= and *=, an empty value fails, even though every string starts with,
                // ends with and contains the empty string.
                return !v.isEmpty() && actual.startsWith(v);
            case "$=":
                return !v.isEmpty() && actual.endsWith(v);
            case "*=":
                return !v.isEmpty() && actual.contains(v);
            default:
                return false;
        }
    }
}
