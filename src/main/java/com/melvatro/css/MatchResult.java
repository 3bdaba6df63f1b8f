/*
 * MATCHED is the one shared non-null result, meaning the element matched.
 */
package com.melvatro.css;

public class MatchResult {
    public static final MatchResult MATCHED = new MatchResult();
}
