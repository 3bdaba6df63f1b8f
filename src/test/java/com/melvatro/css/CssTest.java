/*
 * Tests StyleSheetParser, the selector matchers it builds and MediaQueries against eight fixed
 * siblings, with media all and print and a width of 800. Each matcher gets the siblings one by one
 * in document order with a 1-based index, and a non-null match counts as a hit. Rules with
 * unsupported selectors or media must be dropped whole without failing the parse.
 */
package com.melvatro.css;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.melvatro.css.util.ClassSet;

class CssTest {
    static final String[] MEDIA = {"all", "print"};

    // A sibling list: tag, id, class, attributes as name=value pairs.
    static final String[][] SIBLINGS = {
        {"h1", null, null},
        {"p", null, "note"},
        {"p", null, null},
        {"a", null, null, "href", "http://x.org"},
        {"a", null, null, "href", "/local"},
        {"h2", "top", null},
        {"h3", null, "note wide"},
        {"div", null, "wide"},
    };

    /** Feeds the sibling list in the protocol's order; returns the 1-based indexes matched. */
    static List<Integer> matched(Selector sel) {
        SelectorMatcher m = sel.toMatcher();
        List<Integer> result = new ArrayList<Integer>();
        // Two passes with reset before each check that reset clears state left by the previous
        // run; only the second pass's hits are returned.
        for (int pass = 0; pass < 2; pass++) {
            m.reset();
            result.clear();
            for (int i = 0; i < SIBLINGS.length; i++) {
                String[] e = SIBLINGS[i];
                Map<String, String> attrs = new HashMap<String, String>();
                for (int a = 3; a < e.length; a += 2) attrs.put(e[a], e[a + 1]);
                if (m.match(e[0], e[1], new ClassSet(e[2], attrs), i + 1) != null) result.add(i + 1);
            }
        }
        return result;
    }

    static final String SHEET = "/* head */ @charset \"utf-8\"; @import url(x.css) print;\n"
        + "@font-face { font-family: X; src: url(x.ttf) }\n"
        + "@media (min-width: 600px) { .wide { color: red } }\n"
        + "h1 + p { Margin-Top : 0 ; }\n"
        + "a[href^=\"http\"] { background: url(data:image/png;base64,AAA=) /* c */ }\n"
        + ":matches(h2, h3) { font-weight: bold }\n"
        + "div p, .note { color: blue }\n"
        + ".note { color: green }\n"
        + "#top { x: \"a;b}\" }";

    @Test
    void styleSheetParsesIntoSelectorsThatMatchTheRightSiblings() {
        // Width 800 keeps the min-width: 600px block, so .wide comes first; the @charset, @import
        // and @font-face rules add no rules.
        List<CssRule> rules = new StyleSheetParser(MEDIA, 800, false).parse(SHEET);
        assertEquals(6, rules.size()); // "div p, .note" is dropped whole
        // Specificity counts 65536 per id, 256 per class, attribute or :matches and 1 per tag, so
        // a[href^="http"] is 256 + 1 = 257 and h1+p is 1 + 1 = 2.
        Object[][] expected = {
            {SimpleSelector.class, ".wide", List.of(7, 8), 256},
            {AdjacentSelector.class, "h1+p", List.of(2), 2},
            {SimpleSelector.class, "a[href^=\"http\"]", List.of(4), 257},
            {SimpleSelector.class, ":matches(h2,h3)", List.of(6, 7), 256},
            {SimpleSelector.class, ".note", List.of(2, 7), 256},
            {SimpleSelector.class, "#top", List.of(6), 65536},
        };
        for (int i = 0; i < expected.length; i++) {
            Selector sel = rules.get(i).selector;
            assertEquals(expected[i][0], sel.getClass(), sel.toString());
            assertEquals(expected[i][1], sel.toString());
            assertEquals(expected[i][2], matched(sel), sel.toString());
            assertEquals(expected[i][3], sel.specificity(), sel.toString());
        }
        // The property name is lowercased, and the spaces and the trailing ";" are removed.
        assertEquals("{margin-top=0}", rules.get(1).declarations.toString());
        assertEquals("url(data:image/png;base64,AAA=)", rules.get(2).declarations.get("background"));
        // A semicolon or brace inside quotes does not end the value.
        assertEquals("\"a;b}\"", rules.get(5).declarations.get("x"));

        // At width 500 the min-width block drops out, leaving five rules headed by h1+p.
        List<CssRule> narrow = new StyleSheetParser(MEDIA, 500, false).parse(SHEET);
        assertEquals(5, narrow.size());
        assertEquals("h1+p", narrow.get(0).selector.toString());
    }

    @Test
    void compoundAndChainedSelectors() {
        // Five of the nine rules are kept, in order: p.note, h1+p+p, *, :is(...) and
        // p:matches(.note). The child combinator, :hover, the unknown @mediax block with its inner
        // rule and the unclosed attribute are all dropped.
        List<CssRule> rules = new StyleSheetParser(MEDIA, 800, false)
            .parse("p.note{} h1 + p + p{} * {} :is(h2 + p, h3.wide){} p:matches(.note){} h1 > p{} a:hover{} @mediax{a{}} a[x=\"{}");
        assertEquals(5, rules.size());
        assertEquals(List.of(2), matched(rules.get(0).selector));
        // h1+p+p reaches the third sibling through h1 at 1 and p at 2, and its three tags give a
        // specificity of 3.
        assertEquals(List.of(3), matched(rules.get(1).selector));
        assertEquals(3, rules.get(1).selector.specificity());
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), matched(rules.get(2).selector));
        assertEquals(List.of(7), matched(rules.get(3).selector));
        assertEquals(List.of(2), matched(rules.get(4).selector));
    }

    @Test
    void attributeOperators() {
        // rel has two spaces between tokens, which ~= must still split on.
        Map<String, String> attrs = Map.of("lang", "en-GB", "rel", "a  nofollow b", "title", "prefix-mid-end");
        String[][] cases = {
            {"[lang]", "true"}, {"[alt]", "false"},
            {"[lang=en-GB]", "true"}, {"[lang=en]", "false"},
            {"[lang|=en]", "true"}, {"[lang|=e]", "false"},
            {"[rel~=nofollow]", "true"}, {"[rel~=follow]", "false"},
            {"[title^=prefix]", "true"}, {"[title^=mid]", "false"}, {"[title^='']", "false"},
            {"[title$='end']", "true"}, {"[title$=mid]", "false"},
            {"[title*=mid]", "true"}, {"[title*=xyz]", "false"},
        };
        // A lone attribute selector counts like a class (256); an empty ^= value matches nothing,
        // as the [title^=''] case expects.
        for (String[] c : cases) {
            Selector sel = StyleSheetParser.parseSelectorList(c[0]).get(0);
            assertInstanceOf(AttributeSelector.class, sel, c[0]);
            assertEquals(256, sel.specificity());
            SelectorMatcher m = sel.toMatcher();
            m.reset();
            assertEquals(Boolean.parseBoolean(c[1]), m.match("a", null, new ClassSet(null, attrs), 1) != null, c[0]);
            // A null ClassSet never matches any of these selectors.
            assertNull(m.match("a", null, null, 1), c[0]);
        }
    }

    @Test
    void mediaQueriesWidthInUnits() {
        // At width 800, with 16px per em and 4/3px per pt: 50em is 800 but 51em is 816, 600pt is
        // 800 but 590pt is about 787, and 200mm is about 756px but 220mm about 831px.
        String[][] cases = {
            {"(min-width: 600px)", "true"}, {"(min-width: 801px)", "false"},
            {"(max-width: 600px)", "false"}, {"print and (max-width: 1000px)", "true"},
            {"screen and (min-width: 10px)", "false"}, {"screen, print", "true"},
            {"(min-width: 50em)", "true"}, {"(min-width: 51em)", "false"},
            {"(max-width: 600pt)", "true"}, {"(max-width: 590pt)", "false"},
            {"(min-width: 200mm)", "true"}, {"(min-width: 220mm)", "false"},
        };
        // Queries for screen fail because only all and print are given.
        for (String[] c : cases)
            assertEquals(Boolean.parseBoolean(c[1]), MediaQueries.matchesMedia(c[0], MEDIA, 800, false), c[0]);
    }
}
