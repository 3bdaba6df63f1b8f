/*
 * Turns style sheet text into a flat list of CssRule, one per selector in each rule's selector
 * list, all sharing that rule's declaration map. parse strips comments, then parseRules walks the
 * text one top-level rule at a time. It recurses into accepted @media blocks, so their rules land
 * in the same list in source order. find, findClose and skipString all step over quoted strings,
 * so braces, commas or semicolons inside quotes are not taken as structure.
 */
package com.melvatro.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parses style sheet text into rules. "@media" blocks are kept when MediaQueries accepts their
 * query for the given media types and width; other at-rules are skipped. A rule whose selector
 * list holds a selector this parser does not support is dropped, as CSS drops invalid selectors.
 */
public class StyleSheetParser {
    private String[] validMedia;
    private int resWidth;
    private boolean debug;

    public StyleSheetParser(String[] validMedia, int resWidth, boolean debug) {
        this.validMedia = validMedia;
        this.resWidth = resWidth;
        this.debug = debug;
    }

    public List<CssRule> parse(String css) {
        ArrayList<CssRule> rules = new ArrayList<CssRule>();
        String text = stripComments(css);
        parseRules(text, 0, text.length(), rules);
        return rules;
    }

    /**
     * Splits on semicolons outside strings and brackets, then splits each declaration at its first
     * colon. For example, "color: red; background:url(a;b)" gives color=red and
     * background=url(a;b). A repeated property replaces the earlier value but keeps its first
     * position. A part with no colon, an empty name or an empty value is dropped.
     */
    public static LinkedHashMap<String, String> parseDeclarations(String text) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        int i = 0;
        while (i < text.length()) {
            int end = find(text, i, text.length(), ';');
            String decl = text.substring(i, end);
            int colon = decl.indexOf(':');
            if (colon > 0) {
                String name = decl.substring(0, colon).trim().toLowerCase();
                String value = decl.substring(colon + 1).trim();
                if (!name.isEmpty() && !value.isEmpty())
                    result.put(name, value);
            }
            // When no semicolon is left, end is text.length(), so this step ends the loop.
            i = end + 1;
        }
        return result;
    }

    private void parseRules(String s, int from, int to, List<CssRule> out) {
        int i = from;
        while (i < to) {
            char c = s.charAt(i);
            // Stray ";" and "}" between rules are skipped, so an unmatched "}" does not stop
            // parsing.
            if (Character.isWhitespace(c) || c == ';' || c == '}') {
                i++;
                continue;
            }
            // HTML comment marks around a style element's text are ignored, as CSS says.
            if (s.startsWith("<!--", i) || s.startsWith("-->", i)) {
                // Skips 4 characters for "<!--" and 3 for "-->".
                i += s.charAt(i) == '<'? 4: 3;
                continue;
            }
            int brace = find(s, i, to, '{');
            // An at-rule ends at whichever comes first, ";" or "{". "@import url(a.css);" ends at
            // its semicolon, and "@media print {...}" ends with its block.
            if (c == '@') {
                int semi = find(s, i, to, ';');
                if (semi < brace) {
                    i = semi + 1;
                    continue;
                }
                int close = findClose(s, brace, to);
                String prelude = s.substring(i + 1, brace);
                // The prelude must be "media" followed by a character that is not a name
                // character. So "@media screen" and "@media(...)" are tested, while "@mediax" and
                // a bare "@media" are not. The rules of an accepted block are added to the same
                // list at this point in source order.
                if (prelude.regionMatches(true, 0, "media", 0, 5) && prelude.length() > 5
                        && !SelectorScanner.isNameChar(prelude.charAt(5))
                        && MediaQueries.matchesMedia(prelude.substring(5).trim(), validMedia, resWidth, debug))
                    parseRules(s, brace + 1, close, out);
                // A block that is not accepted is skipped whole, nested rules included.
                i = close + 1;
                continue;
            }
            // Selector text with no "{" after it ends parsing.
            if (brace >= to)
                break;
            // findClose counts nested braces, so the block ends at its matching "}". An unclosed
            // block runs to the end of the text.
            int close = findClose(s, brace, to);
            String selectorText = s.substring(i, brace).trim();
            LinkedHashMap<String, String> declarations = parseDeclarations(s.substring(brace + 1, close));
            try {
                // Rules are gathered in a separate list first, so "p, div > q" adds nothing at
                // all: the unsupported ">" throws and p is dropped along with it.
                ArrayList<CssRule> parsed = new ArrayList<CssRule>();
                // Every selector in the list gets the same declarations map, not a copy of it.
                for (Selector sel : parseSelectorList(selectorText))
                    parsed.add(new CssRule(sel, declarations));
                out.addAll(parsed);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // Either exception means the selector text could not be read. The rule is skipped,
                // and only debug mode reports it.
                if (debug) System.out.println("'" + selectorText + "' rule skipped: " + e.getMessage());
            }
            i = close + 1;
        }
    }

    /**
     * Splits on commas outside strings and brackets, so "a, :is(b, c)" yields two selectors. The
     * do-while runs at least once, and again after a trailing comma, so empty text or "a,"
     * produces an empty part that throws "selector expected".
     */
    static ArrayList<Selector> parseSelectorList(String text) {
        ArrayList<Selector> list = new ArrayList<Selector>();
        int i = 0;
        do {
            int end = find(text, i, text.length(), ',');
            SelectorScanner scanner = new SelectorScanner(text.substring(i, end));
            list.add(scanner.selector());
            i = end + 1;
        } while (i <= text.length());
        return list;
    }

    private static String stripComments(String css) {
        StringBuilder sb = new StringBuilder(css.length());
        int i = 0;
        while (i < css.length()) {
            char c = css.charAt(i);
            if (c == '"' || c == '\'') {
                int end = skipString(css, i, css.length());
                sb.append(css, i, end);
                i = end;
            } else if (css.startsWith("/*", i)) {
                int end = css.indexOf("*/", i + 2);
                i = end < 0? css.length(): end + 2;
                sb.append(' ');
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    // Index after the string starting at the quote at i (or to when it is not closed).
    private static int skipString(String s, int i, int to) {
        // A backslash skips the next character, so an escaped quote inside the string does not end
        // it.
        char quote = s.charAt(i);
        for (i++; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\\') i++;
            else if (c == quote) return i + 1;
        }
        return to;
    }

    // First c outside strings, parentheses and brackets, or to.
    private static int find(String s, int i, int to, char c) {
        // depth counts open "(" and "[" characters. Closers never take it below zero, so a stray
        // ")" is ignored.
        int depth = 0;
        while (i < to) {
            char ch = s.charAt(i);
            // The target is tested before the bracket counting. So for ":is(a:is(b))", when called
            // just after the first "(", the inner pair raises and lowers depth and the outer ")"
            // is returned.
            if (ch == c && depth == 0) return i;
            if (ch == '"' || ch == '\'') {
                i = skipString(s, i, to);
                continue;
            }
            if (ch == '(' || ch == '[') depth++;
            else if ((ch == ')' || ch == ']') && depth > 0) depth--;
            i++;
        }
        return to;
    }

    // The '}' closing the block opened at open (or to when the text ends first).
    private static int findClose(String s, int open, int to) {
        // open must point at the "{": depth rises to 1 there, and the "}" that brings it back to 0
        // is returned. When open equals to, to is returned.
        int depth = 0;
        int i = open;
        while (i < to) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\'') {
                i = skipString(s, i, to);
                continue;
            }
            if (ch == '{') depth++;
            else if (ch == '}' && --depth == 0) return i;
            i++;
        }
        return to;
    }

    /** Reads one selector: compound selectors joined by '+'. */
    private static class SelectorScanner {
        /**
         * pos indexes into the trimmed text and only moves forward.
         */
        private String src;
        private int pos;

        SelectorScanner(String src) {
            this.src = src.trim();
        }

        /**
         * Reads compounds from left to right, so "a + b + c" becomes
         * AdjacentSelector(AdjacentSelector(a, b), c). Whitespace alone (the descendant
         * combinator), ">" and "~" all throw, which drops the rule.
         */
        Selector selector() {
            Selector sel = compound();
            while (pos < src.length()) {
                skipSpace();
                if (pos < src.length() && src.charAt(pos) == '+') {
                    pos++;
                    skipSpace();
                    sel = new AdjacentSelector(sel, compound());
                } else {
                    throw new IllegalArgumentException("unsupported combinator at " + pos);
                }
            }
            return sel;
        }

        // A lone attribute condition ("[lang|=en]") is returned as its AttributeSelector.
        private Selector compound() {
            SimpleSelector sel = new SimpleSelector();
            int start = pos;
            // "*" is consumed but leaves type null, so "*" and "*.x" match any element type.
            if (peek() == '*') pos++;
            else if (isNameChar(peek())) sel.type = name().toLowerCase();
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '#') {
                    pos++;
                    sel.id = name();
                } else if (c == '.') {
                    pos++;
                    sel.classes.add(name());
                } else if (c == '[') {
                    pos++;
                    sel.attributes.add(attribute());
                } else if (c == ':') {
                    pos++;
                    String pseudo = name().toLowerCase();
                    // Only :matches( and :is( are supported. Any other pseudo-class, or one
                    // without "(", drops the rule.
                    if (!(pseudo.equals("matches") || pseudo.equals("is")) || peek() != '(')
                        throw new IllegalArgumentException("unsupported pseudo-class :" + pseudo);
                    // The argument runs up to the ")" at depth 0 after the "(" and is parsed
                    // recursively as a selector list.
                    int close = find(src, pos + 1, src.length(), ')');
                    if (close >= src.length())
                        throw new IllegalArgumentException("unclosed :" + pseudo + "(");
                    sel.matches.add(parseSelectorList(src.substring(pos + 1, close)).toArray(new Selector[0]));
                    pos = close + 1;
                } else {
                    break;
                }
            }
            // If nothing was consumed, there is no selector, as with "+ a" or an empty part of the
            // list.
            if (pos == start)
                throw new IllegalArgumentException("selector expected at " + pos);
            // The "*" test keeps "*[lang]" as a SimpleSelector; charAt(start) is in range here
            // because pos is past start.
            if (sel.type == null && src.charAt(start) != '*' && sel.id == null && sel.classes.isEmpty()
                    && sel.matches.isEmpty() && sel.attributes.size() == 1)
                return sel.attributes.get(0);
            return sel;
        }

        /**
         * Called just after "[": reads a name, an optional operator and a value (quoted or bare),
         * then requires "]". For example, [href^="http"] gives attribute href, operator ^= and
         * value http.
         */
        private AttributeSelector attribute() {
            skipSpace();
            String attr = name().toLowerCase();
            skipSpace();
            String op = null;
            Expression value = null;
            char c = peek();
            if (c == '=') {
                op = "=";
                pos++;
            } else if ("~|^$*".indexOf(c) >= 0 && c != 0 && pos + 1 < src.length() && src.charAt(pos + 1) == '=') {
                // A two-character operator needs "=" right after its first character; a "~" or "|"
                // without it leaves no operator, and the "]" check then fails.
                op = c + "=";
                pos += 2;
            }
            if (op != null) {
                skipSpace();
                c = peek();
                if (c == '"' || c == '\'') {
                    int end = skipString(src, pos, src.length());
                    // The quotes are cut off, and each backslash escape is reduced to the escaped
                    // character, so a backslash before a quote leaves just the quote.
                    value = new Expression(src.substring(pos + 1, end - 1).replaceAll("\\\\(.)", "$1"));
                    pos = end;
                } else {
                    // A bare value must be made of name characters, so [a=1.5] stops at the "."
                    // and fails the "]" check.
                    value = new Expression(name());
                }
                skipSpace();
            }
            if (peek() != ']')
                throw new IllegalArgumentException("']' expected at " + pos);
            pos++;
            return new AttributeSelector(null, null, attr, op, value);
        }

        /**
         * Reads one run of name characters. An empty run throws, which is how a "#" or "." with
         * nothing after it is rejected.
         */
        private String name() {
            int start = pos;
            while (pos < src.length() && isNameChar(src.charAt(pos)))
                pos++;
            if (pos == start)
                throw new IllegalArgumentException("name expected at " + pos);
            return src.substring(start, pos);
        }

        private char peek() {
            // Returns 0 at the end of the text; none of the checks treat 0 as a name character,
            // "(", "=" or "]".
            return pos < src.length()? src.charAt(pos): 0;
        }

        private void skipSpace() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
                pos++;
        }

        /**
         * Letters, digits, "-", "_" and any non-ASCII character. Backslash escapes are not read,
         * so a selector that uses one is dropped.
         */
        private static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 127;
        }
    }
}
