/*
 * Runs StyleResolver over jsoup-parsed pages and reads back the resolved properties, to check the
 * cascade end to end. Linked sheets are resolved against a temporary directory, @media blocks and
 * link media attributes are filtered, a style block tries several selector kinds and !important,
 * and presentational table attributes and inline style take part. The second test loads a sheet
 * from a data: URL. find walks the element tree depth-first by id attribute.
 */
package com.melvatro.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melvatro.cache.FileCache;
import com.melvatro.css.CssConstants;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StyleResolverTest {

    @TempDir
    Path dir;

    /**
     * Pre-order search; returns the first node whose id matches, or null.
     */
    private static ElementNode find(ElementNode node, String id) {
        if (id.equals(node.getAttribute("id"))) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            ElementNode found = find(node.getChild(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void cascadesSheetsAttributesAndInlineStyle() throws Exception {
        // a.css mixes a plain rule with print, screen and min-width media blocks; the assertions
        // show that the print rule applies.
        Files.writeString(dir.resolve("a.css"), "p { color: red; margin: 1px 2px }\n"
                + "@media print { .m { font-size: 2em } }\n@media screen { .m { color: green } }\n"
                + "@media (min-width: 2000px) { .m { color: gray } }");
        Files.writeString(dir.resolve("screen.css"), "p { text-indent: 9px }");
        // missing.css does not exist: resolving must go on without it.
        String html = "<html><head><link rel='stylesheet' href='a.css'><link rel='stylesheet' media='screen'"
                + " href='screen.css'><link rel='stylesheet' href='missing.css'><style>"
                + " h1 + p { color: blue } [data-k^=v] { font-weight: bold } :matches(div, span).y { color: teal }"
                + " #i { color: olive !important } #i { color: navy } .hide { display: none } .n { color: maroon }"
                + " p.n { color: black }</style></head>"
                + "<body style='font: italic 10px Arial, sans-serif'><h1 id=h>T</h1><p id=adj>a</p><p id=m class=m"
                + " style='color: purple'>b<span id=s>s</span></p><p id=i style='color: lime'>i</p>"
                + "<div id=d data-k=val class=y>d</div><span id=x class=y>x</span><p id=n class=n>n</p>"
                + "<div id=hide class=hide><p id=p2>in</p><p id=p3>in</p></div><table border=2><tr><td id=td"
                + " width=50 bgcolor=red>c</td></tr></table></body></html>";
        DocumentContext document = new DocumentContext(new FontCache(new FileCache((short) 0)));
        StyleResolver resolver = new StyleResolver(document, 800);
        Element root = Element.build(Jsoup.parse(html).child(0));
        resolver.resolve(root, dir.toUri().toURL(), false);

        Style h1 = find(root, "h").getStyle();
        // Twice the body's 10px from the font shorthand; bold is the heading default; style and
        // family are inherited from the shorthand.
        assertEquals("20px", h1.getProperty("font-size", null));
        assertEquals("bold", h1.getProperty("font-weight", null));
        assertEquals("italic", h1.getProperty("font-style", null));
        assertEquals("Arial, sans-serif", h1.getProperty("font-family", null));
        Style adjacent = find(root, "adj").getStyle();
        // Matched by the adjacent-sibling selector h1 + p.
        assertEquals("blue", adjacent.getProperty("color", null));
        // margin: 1px 2px expands to 1px top and bottom and 2px left and right.
        assertEquals("2px", adjacent.getProperty("margin-left", null));
        assertEquals("1px", adjacent.getProperty("margin-bottom", null));
        // The sheet linked with media='screen' is not applied.
        assertNull(adjacent.getProperty("text-indent", null));
        Style media = find(root, "m").getStyle();
        // Inline purple beats the sheet colors, while the print rule's 2em of the 10px body gives
        // 20.
        assertEquals("purple", media.getProperty("color", null));
        assertEquals(20f, media.getFloatProperty("font-size", 0));
        Style span = find(root, "s").getStyle();
        // Color is inherited from the paragraph, but margins are not.
        assertEquals("purple", span.getProperty("color", null));
        assertNull(span.getProperty("margin-left", null));
        // The !important olive wins over the later normal navy rule and over the inline lime.
        assertEquals("olive", find(root, "i").getStyle().getProperty("color", null));
        // [data-k^=v] matches "val"; :matches(div, span).y matches both the div and the span.
        assertEquals("bold", find(root, "d").getStyle().getProperty("font-weight", null));
        assertEquals("teal", find(root, "d").getStyle().getProperty("color", null));
        assertEquals("teal", find(root, "x").getStyle().getProperty("color", null));
        // p.n is more specific than .n, so black wins.
        assertEquals("black", find(root, "n").getStyle().getProperty("color", null));
        assertEquals(CssConstants.DISPLAY_NONE, find(root, "hide").getDisplayMode());
        // Siblings with the same resolved style share a single Style instance.
        assertSame(find(root, "p2").getStyle(), find(root, "p3").getStyle());
        Style td = find(root, "td").getStyle();
        // The width and bgcolor attributes become width in px and background-color.
        assertEquals("50px", td.getProperty("width", null));
        assertEquals("red", td.getProperty("background-color", null));
        assertEquals(CssConstants.DISPLAY_TABLE_CELL, find(root, "td").getDisplayMode());
        // td → tr → the tbody jsoup inserts → table; border=2 becomes a 2px border width on the
        // table.
        assertEquals("2px", find(root, "td").getParent().getParent().getParent().getStyle()
                .getProperty("border-left-width", null));
    }

    @Test
    void aLinkedSheetInADataUrlLoadsThroughTheCache() throws Exception {
        DocumentContext document = new DocumentContext(new FontCache(new FileCache((short) 0)));
        Element root = Element.build(Jsoup.parse("<link rel=stylesheet href='data:text/css,p%20%7B%20color%3A%20%23c00000%3B%20%7D'>"
                + "<p id=p>red</p>").child(0));
        new StyleResolver(document, 800).resolve(root, dir.toUri().toURL(), false);
        // The URL decodes to "p { color: #c00000; }".
        assertEquals("#c00000", find(root, "p").getStyle().getProperty("color", null));
    }
}
