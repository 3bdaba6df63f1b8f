package com.melvatro.html.doc;

import com.melvatro.cache.CacheItem;
import com.melvatro.css.CssRule;
import com.melvatro.css.MediaQueries;
import com.melvatro.css.SelectorMatcher;
import com.melvatro.css.StyleSheetParser;
import com.melvatro.css.util.ClassSet;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTags;
import com.melvatro.util.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives every element of a source its Style: collects the source's style sheets (style elements
 * and linked sheets whose media fit print), matches their rules sibling list by sibling list,
 * cascades the declarations by specificity then order (after the built-in defaults and the
 * presentational attributes, before style="") and lets the inherited properties pass down.
 */
public class StyleResolver {

    /**
     * The media accepted for style and link elements; also passed to the sheet parser.
     */
    public static final String[] MEDIA = {"all", "print"};

    /**
     * Parsed once per resolver and applied before every other layer, so any presentational
     * attribute or sheet rule overrides it.
     */
    private static final String DEFAULT_SHEET =
            "html { font-size: medium } html, body, div, p, h1, h2, h3, h4, h5, h6, ul, ol, pre, blockquote, hr, address, center, form,"
            + " dl, dt, dd, header, footer, section, article, nav, main, aside, figure, figcaption { display: block }"
            + " head, style, script, title, link, meta { display: none }"
            + " li { display: list-item } table { display: table } caption { display: table-caption }"
            + " thead, tbody, tfoot { display: table-row-group } tr { display: table-row }"
            + " td, th { display: table-cell; padding: 1px } table { border-spacing: 2px }"
            + " body { margin: 8px } p, ul, ol, pre, blockquote { margin: 1em 0 } ul, ol { padding-left: 40px }"
            + " blockquote { margin-left: 40px; margin-right: 40px }"
            + " h1 { font-size: 2em; margin: 0.67em 0 } h2 { font-size: 1.5em; margin: 0.83em 0 }"
            + " h3 { font-size: 1.17em; margin: 1em 0 } h4 { margin: 1.33em 0 }"
            + " h5 { font-size: 0.83em; margin: 1.67em 0 } h6 { font-size: 0.67em; margin: 2.33em 0 }"
            + " h1, h2, h3, h4, h5, h6, b, strong, th { font-weight: bold } i, em, cite, var { font-style: italic }"
            + " th { text-align: center } pre, code, tt, kbd, samp { font-family: monospace } pre { white-space: pre }"
            + " a[href] { color: #0000ee; text-decoration: underline } u { text-decoration: underline }"
            + " hr { border: 1px inset; margin: 0.5em 0 } ul { list-style-type: disc } ol { list-style-type: decimal }";

    /**
     * Only these pass from parent to child; every other property starts unset on each element.
     */
    private static final HashSet<String> INHERITED = new HashSet<String>(Arrays.asList("color", "font-family",
            "font-size", "font-style", "font-weight", "line-height", "text-align", "text-indent", "white-space",
            "list-style-type", "border-collapse", "border-spacing"));

    private static final HashSet<String> BORDER_STYLES = new HashSet<String>(Arrays.asList("none", "hidden",
            "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset"));

    private static final String[] SIDES = {"top", "right", "bottom", "left"};

    private static final String[] HINTS = {"width", "height", "bgcolor", "align", "color", "border",
            "cellspacing"};

    /** A rule with its matcher and its place in the cascade. */
    private static class Rule {
        final CssRule rule;
        final SelectorMatcher matcher;
        final boolean author;
        final int specificity;
        final int order;

        Rule(CssRule rule, boolean author, int order) {
            this.rule = rule;
            this.matcher = rule.selector.toMatcher();
            this.author = author;
            // Default rules get specificity 0, so they sort by position alone.
            this.specificity = author ? rule.selector.specificity() : 0;
            this.order = order;
        }
    }

    private static final Comparator<Rule> CASCADE_ORDER = new Comparator<Rule>() {
        public int compare(Rule a, Rule b) {
            // Ascending, so when layers are applied in list order higher specificity, then later
            // order, overwrites.
            return a.specificity != b.specificity ? Integer.compare(a.specificity, b.specificity)
                    : Integer.compare(a.order, b.order);
        }
    };

    private final DocumentContext document;
    private final int htmlWidth;
    private final StyleSheetParser parser;
    private final ArrayList<Rule> defaultRules = new ArrayList<Rule>();
    private final ArrayList<Rule> rules = new ArrayList<Rule>();
    private URL base;

    public StyleResolver(DocumentContext document, int htmlWidth) {
        this.document = document;
        this.htmlWidth = htmlWidth;
        parser = new StyleSheetParser(MEDIA, htmlWidth, document.isDebug());
        for (CssRule rule : parser.parse(DEFAULT_SHEET)) {
            defaultRules.add(new Rule(rule, false, defaultRules.size()));
        }
    }

    /**
     * Resolves the styles of one source's tree; linked sheets are relative to base. With newPage its
     * body starts a new page and is the containing block of its absolute blocks (every source after
     * the first).
     */
    public void resolve(Element root, URL base, boolean newPage) throws IOException {
        this.base = base;
        // Author rules are per source; the default rules persist across sources.
        rules.clear();
        collectSheets(root);
        // The root is the whole first sibling list and has no parent style.
        matchSiblings(null, root, newPage);
    }

    /**
     * Registers with the renderer the anchors that layout placed on a page, so that links to them
     * become links inside the document.
     */
    public void applyStyles(RenderTarget target, Map<String, String> anchors) {
        // Only a RenderContext takes anchors; an anchor with a null value is not registered.
        if (target instanceof RenderContext) {
            for (Map.Entry<String, String> anchor : anchors.entrySet()) {
                if (anchor.getValue() != null) {
                    ((RenderContext) target).addAnchorName(anchor.getKey());
                }
            }
        }
    }

    private void collectSheets(ElementNode node) throws IOException {
        // Sheets are collected in document order at any depth, and that order becomes rule order.
        if (node.getTag() == HtmlTags.STYLE && matchesMedia(node.getAttribute("media"))) {
            addSheet(node.getText());
        } else if (node.getTag() == HtmlTags.LINK && node.getAttribute("href") != null
                && (" " + node.getAttribute("rel") + " ").toLowerCase().matches(".*\\sstylesheet\\s.*")
                && matchesMedia(node.getAttribute("media"))) {
            String css = load(node.getAttribute("href"));
            if (css != null) {
                addSheet(css);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectSheets(node.getChild(i));
        }
    }

    private boolean matchesMedia(String media) {
        // No or a blank media attribute means every medium.
        return media == null || media.trim().length() == 0
                || MediaQueries.matchesMedia(media, MEDIA, htmlWidth, document.isDebug());
    }

    private void addSheet(String css) {
        for (CssRule rule : parser.parse(css)) {
            // Order continues across the sheets of one source, so on equal specificity a later
            // sheet wins.
            rules.add(new Rule(rule, true, rules.size()));
        }
    }

    /** Loads a linked sheet through the FileCache; a sheet that cannot be had is left out. */
    private String load(String href) throws IOException {
        String location;
        try {
            // A relative href resolves against the source's base; without a base it is used as it
            // stands.
            location = base == null ? href : new URL(base, href).toString();
        } catch (MalformedURLException e) {
            // a URL of a scheme of its own, such as data:, stands for itself
            location = href;
        }
        CacheItem item = document.getFileCache().getItem(location, false);
        byte[] bytes = item.getBytes();
        if (bytes == null) {
            return null;
        }
        String encoding = item.getEncoding();
        int bom = item.getBomLength();
        try {
            // The byte order mark is skipped; without a declared encoding the bytes are read as
            // UTF-8.
            return new String(bytes, bom, bytes.length - bom, encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException e) {
            // An encoding name Java does not know falls back to UTF-8.
            return new String(bytes, bom, bytes.length - bom, "UTF-8");
        }
    }

    /** Matches the element children of one parent (the root alone when parent is null). */
    private void matchSiblings(ElementNode parent, Element root, boolean newPage) {
        ArrayList<ElementNode> elements = new ArrayList<ElementNode>();
        if (parent == null) {
            elements.add(root);
        } else {
            for (int i = 0; i < parent.getChildCount(); i++) {
                // Text nodes are left out, so positions count element siblings only.
                if (!parent.getChild(i).isText()) {
                    elements.add(parent.getChild(i));
                }
            }
        }
        if (elements.isEmpty()) {
            return;
        }
        List<List<Rule>> matched = new ArrayList<List<Rule>>();
        // Matchers are reset before each sibling list and then fed its elements in order with
        // their 1-based position.
        for (ArrayList<Rule> list : Arrays.asList(defaultRules, rules)) {
            for (Rule rule : list) {
                rule.matcher.reset();
            }
        }
        // Every sibling is matched before any is descended into, because descending resets the
        // same matchers.
        for (int i = 0; i < elements.size(); i++) {
            ElementNode element = elements.get(i);
            ClassSet classes = new ClassSet(element.getAttribute("class"), element.getAttributes());
            ArrayList<Rule> hits = new ArrayList<Rule>();
            for (ArrayList<Rule> list : Arrays.asList(defaultRules, rules)) {
                for (Rule rule : list) {
                    if (rule.matcher.match(element.getName(), element.getAttribute("id"), classes, i + 1) != null) {
                        hits.add(rule);
                    }
                }
            }
            matched.add(hits);
        }
        // The parent was styled before this call, so its computed style is available here.
        Style parentStyle = parent == null ? null : parent.getStyle();
        for (int i = 0; i < elements.size(); i++) {
            ElementNode element = elements.get(i);
            // Interning lets equal cascades share one Style object.
            element.setStyle(document.intern(cascade(element, matched.get(i), parentStyle,
                    newPage && element.getTag() == HtmlTags.BODY)));
            matchSiblings(element, root, newPage);
        }
    }

    /**
     * The style of one element: inherited properties first, then the defaults, the presentational
     * attributes, the sheets' rules by specificity then order, style="", and !important ones last.
     */
    private Style cascade(ElementNode element, List<Rule> hits, Style parentStyle, boolean newPage) {
        ArrayList<Map<String, String>> layers = new ArrayList<Map<String, String>>();
        ArrayList<Rule> defaults = new ArrayList<Rule>();
        ArrayList<Rule> author = new ArrayList<Rule>();
        for (Rule rule : hits) {
            (rule.author ? author : defaults).add(rule);
        }
        // The sort is stable, and order breaks specificity ties anyway.
        defaults.sort(CASCADE_ORDER);
        author.sort(CASCADE_ORDER);
        for (Rule rule : defaults) {
            layers.add(rule.rule.declarations);
        }
        LinkedHashMap<String, String> hints = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> hintAttributes = new LinkedHashMap<String, String>();
        for (String name : HINTS) {
            String value = element.getAttribute(name);
            // Only attributes that mapped to CSS are recorded, with their trimmed value.
            if (value != null && addHint(element.getTag(), name, value.trim(), hints)) {
                hintAttributes.put(name, value.trim());
            }
        }
        // Presentational hints come after the defaults and before every sheet rule, so any
        // matching sheet rule overrides them.
        layers.add(hints);
        for (Rule rule : author) {
            layers.add(rule.rule.declarations);
        }
        String inline = element.getAttribute("style");
        if (inline != null) {
            // style="" follows all sheet rules whatever their specificity.
            layers.add(StyleSheetParser.parseDeclarations(inline));
        }

        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        if (parentStyle != null) {
            // Inherited values go in first so any layer can override them.
            for (Map.Entry<String, String> entry : parentStyle.properties.entrySet()) {
                if (INHERITED.contains(entry.getKey())) {
                    properties.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The parent's font-size is already in px here; the root uses the default size.
        float parentFontSize = parentStyle == null ? Element.DEFAULT_FONT_SIZE
                : parentStyle.getFloatProperty("font-size", Element.DEFAULT_FONT_SIZE);
        LinkedHashMap<String, String> important = new LinkedHashMap<String, String>();
        for (Map<String, String> layer : layers) {
            for (Map.Entry<String, String> entry : layer.entrySet()) {
                String value = entry.getValue();
                // "red !important" is stored as "red". Important values keep layer order among
                // themselves and are applied after all normal ones.
                if (value.toLowerCase().matches(".*!\\s*important")) {
                    important.put(entry.getKey(), value.substring(0, value.lastIndexOf('!')).trim());
                } else {
                    declare(entry.getKey(), value, properties, parentStyle);
                }
            }
        }
        for (Map.Entry<String, String> entry : important.entrySet()) {
            declare(entry.getKey(), entry.getValue(), properties, parentStyle);
        }
        String fontSize = properties.get("font-size");
        // A stored font-size is always px, so a value equal to the parent's is inherited and
        // already resolved. Others convert once: "1.5em" under a 16px parent becomes "24px".
        if (fontSize != null && (parentStyle == null || !fontSize.equals(parentStyle.properties.get("font-size")))) {
            properties.put("font-size", TextUtils.formatNumber(fontSizePx(fontSize, parentFontSize)) + "px");
        }
        if (newPage) {
            // the body of a later source starts a page and places its absolute blocks itself
            properties.put("page-break-before", "always");
            properties.put("position", "relative");
        }
        return new Style(properties, hintAttributes);
    }

    /** Maps a presentational attribute to CSS; false when the attribute has no meaning there. */
    private static boolean addHint(int tag, String name, String value, Map<String, String> hints) {
        // Bare digits become px: "100" gives "100px", while "50%" stays as written.
        String length = value.matches("\\d+") ? value + "px" : value;
        if (name.equals("width") || name.equals("height")) {
            hints.put(name, length);
        } else if (name.equals("bgcolor")) {
            hints.put("background-color", value);
        } else if (name.equals("align") && tag != HtmlTags.TABLE && tag != HtmlTags.IMG) {
            hints.put("text-align", value.toLowerCase());
        } else if (name.equals("color")) {
            hints.put("color", value);
        } else if (name.equals("border") && tag == HtmlTags.TABLE) {
            // Routed through declare so it expands to all four sides. An empty value gives "1px
            // outset", "2" gives "2px outset".
            declare("border", (value.isEmpty() ? "1px" : length) + " outset", hints, null);
        } else if (name.equals("cellspacing") && tag == HtmlTags.TABLE) {
            hints.put("border-spacing", length);
        } else {
            return false;
        }
        return true;
    }

    /** Sets a declaration, shorthands as their longhands; "inherit" takes the parent's value. */
    private static void declare(String name, String value, Map<String, String> properties, Style parentStyle) {
        // With no parent value the property is removed, leaving it unset.
        if (value.equalsIgnoreCase("inherit")) {
            String inherited = parentStyle == null ? null : parentStyle.properties.get(name);
            if (inherited != null) {
                properties.put(name, inherited);
            } else {
                properties.remove(name);
            }
            return;
        }
        List<String> tokens = tokens(value);
        if (name.equals("margin") || name.equals("padding")) {
            putSides(name + "-", "", tokens, properties);
        } else if (name.equals("border-width") || name.equals("border-style") || name.equals("border-color")) {
            // "border-width" gives "-width" here, so the sides become border-top-width and so on.
            putSides("border-", name.substring(6), tokens, properties);
        } else if (name.equals("border") || name.matches("border-(top|right|bottom|left)")) {
            // Width defaults to medium and style to none. Any other token is taken as the colour,
            // the last one winning.
            String[] parts = {"medium", "none", null};
            for (String token : tokens) {
                String lower = token.toLowerCase();
                if (BORDER_STYLES.contains(lower)) {
                    parts[1] = lower;
                } else if (isLength(lower) || lower.equals("thin") || lower.equals("medium") || lower.equals("thick")) {
                    parts[0] = lower;
                } else {
                    parts[2] = token;
                }
            }
            for (String side : SIDES) {
                // "border" sets all four sides; border-top and the like set only the side they end
                // with.
                if (name.equals("border") || name.endsWith(side)) {
                    properties.put("border-" + side + "-width", parts[0]);
                    properties.put("border-" + side + "-style", parts[1]);
                    if (parts[2] != null) {
                        properties.put("border-" + side + "-color", parts[2]);
                    } else {
                        // Without a colour token any earlier side colour is dropped.
                        properties.remove("border-" + side + "-color");
                    }
                }
            }
        } else if (name.equals("background")) {
            // Only the colour is kept; images, repeat and position keywords are dropped. Without a
            // colour token it becomes transparent.
            String color = "transparent";
            for (String token : tokens) {
                String lower = token.toLowerCase();
                if (!lower.startsWith("url(") && !isLength(lower) && !lower.matches(
                        "none|repeat|repeat-x|repeat-y|no-repeat|scroll|fixed|top|bottom|left|right|center")) {
                    color = token;
                }
            }
            properties.put("background-color", color);
        } else if (name.equals("font")) {
            declareFont(tokens, properties);
        } else {
            properties.put(name, value);
        }
    }

    /** The font shorthand: [style] [variant] [weight] size[/line-height] family. */
    private static void declareFont(List<String> tokens, Map<String, String> properties) {
        // Slots: style, variant, weight, size, line-height; unset ones reset to normal.
        String[] values = {"normal", "normal", "normal", null, "normal"};
        int i = 0;
        // Scanning stops right after the size token; what follows is the family.
        for (; i < tokens.size() && values[3] == null; i++) {
            String token = tokens.get(i).toLowerCase();
            if (token.equals("italic") || token.equals("oblique")) {
                values[0] = token;
            } else if (token.equals("small-caps")) {
                values[1] = token;
            } else if (token.matches("bold|bolder|lighter|[1-9]00")) {
                values[2] = token;
            } else if (!token.equals("normal")) {
                int slash = token.indexOf('/');
                values[3] = slash < 0 ? token : token.substring(0, slash);
                if (slash >= 0) {
                    values[4] = token.substring(slash + 1);
                }
            }
        }
        // Without both a size and a family the shorthand changes nothing: "bold 12px" is ignored.
        if (values[3] == null || i >= tokens.size()) {
            return;
        }
        String[] names = {"font-style", "font-variant", "font-weight", "font-size", "line-height"};
        for (int n = 0; n < names.length; n++) {
            properties.put(names[n], values[n]);
        }
        // Family tokens are rejoined with single spaces, quotes kept.
        properties.put("font-family", String.join(" ", tokens.subList(i, tokens.size())));
    }

    /** The 1 to 4 values of a box shorthand as top, right, bottom, left. */
    private static void putSides(String prefix, String suffix, List<String> tokens, Map<String, String> properties) {
        // No values, or more than four, leave every side unchanged.
        if (tokens.isEmpty() || tokens.size() > 4) {
            return;
        }
        // One row per value count: "1px 2px" gives top 1px, right 2px, bottom 1px, left 2px.
        int[][] pick = {{0, 0, 0, 0}, {0, 1, 0, 1}, {0, 1, 2, 1}, {0, 1, 2, 3}};
        for (int i = 0; i < 4; i++) {
            properties.put(prefix + SIDES[i] + suffix, tokens.get(pick[tokens.size() - 1][i]));
        }
    }

    private static boolean isLength(String token) {
        // A number with an optional unit or percent: "12px", ".5em", "-3"; any letters count as a
        // unit.
        return token.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([a-z]+|%)?");
    }

    /** Splits a value at white space outside parentheses and quotes. */
    private static List<String> tokens(String value) {
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (char c : value.toCharArray()) {
            if (quote != 0) {
                // Inside quotes only the same quote ends it; a backslash has no special meaning.
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (Character.isWhitespace(c) && depth == 0) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
                continue;
            }
            // Quotes and parentheses stay part of the token.
            token.append(c);
        }
        if (token.length() > 0) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    /** A font-size value in px: keywords, or a Length whose em/ex/% are of the parent's size. */
    static float fontSizePx(String value, float parentSize) {
        String v = value.trim().toLowerCase();
        String[] keywords = {"xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large"};
        float[] sizes = {9, 10, 13, 16, 18, 24, 32};
        for (int i = 0; i < keywords.length; i++) {
            if (keywords[i].equals(v)) {
                return sizes[i];
            }
        }
        if (v.equals("smaller") || v.equals("larger")) {
            // A factor of 1.2: 16px gives 19.2px larger and about 13.3px smaller.
            return v.equals("larger") ? parentSize * 1.2f : parentSize / 1.2f;
        }
        Length length = Length.parse(v);
        // Relative units resolve against the parent's size: "150%" of 16px gives 24.
        float px = length.resolve(parentSize, parentSize);
        // Values that cannot be resolved to a size keep the parent's size.
        return (length.isFixed() || length.isPercent()) && !Float.isNaN(px) ? px : parentSize;
    }
}
