/*
 * Turns an element tree into the box tree that layout works on. build makes the root block and
 * hands it to flow, which walks each element's children recursively. Text, br and images become
 * runs in the block's trailing run list, and inline elements pass their link and underline down to
 * their children's runs. Tables go through table, row and column, and any other element becomes a
 * nested block. The containing block is carried through the recursion, so absolute and fixed
 * descendants land in the nearest non-static ancestor block, or the root, instead of where they
 * appear.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssConstants;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontInfo;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.ImageDrawable;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTags;
import com.melvatro.svg.parser.SvgRenderer;

import java.awt.image.BufferedImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the box tree of an element tree: blocks, inline runs, tables, absolutely placed
 * blocks, shadowed (OpacityBox) blocks, and img and inline svg as images in their lines;
 * display:none is left out.
 */
public class BoxBuilder {
    /**
     * Shared by every run's font lookup, by inline svg rendering, and by img loading through its
     * fileCache.
     */
    private final FontCache fontCache;
    private final boolean idsAsDestinations;

    /** With idsAsDestinations, every element's id is a destination, as an &lt;a name&gt; is. */
    public BoxBuilder(FontCache fontCache, boolean idsAsDestinations) {
        this.fontCache = fontCache;
        this.idsAsDestinations = idsAsDestinations;
    }

    /**
     * The root is its own containing block and starts with no link and no underline.
     */
    public BlockBox build(ElementNode root) throws ForcedTerminationException {
        BlockBox box = newBlock(root);
        flow(box, root, null, false, box);
        return box;
    }

    /**
     * An element with no style yields the default.
     */
    private static String property(ElementNode e, String name, String def) {
        Style s = e.getStyle();
        return s == null ? def : s.getProperty(name, def);
    }

    /** A block box for the element: an OpacityBox with a shadow block when it has a box-shadow. */
    private BlockBox newBlock(ElementNode e) {
        // A plain block is built first so hasShadow can be asked; only a shadowed element is
        // rebuilt as an OpacityBox, and the anchor is copied over.
        BlockBox plain = new BlockBox(e);
        plain.anchor = anchorName(e);
        if (!plain.hasShadow()) return plain;
        OpacityBox box = new OpacityBox(e);
        box.anchor = plain.anchor;
        // The shadow block takes the element's width; its height and paint come from the owner.
        String width = property(e, "width", null);
        // The map is built conditionally because Map.of rejects a null value.
        Style shadow = new Style(width == null ? Map.of() : Map.of("width", width), Map.of());
        box.attachShadow(new BlockBox(new ElementNode(HtmlTags.SHADOW_BLOCK, "#shadow", shadow)));
        return box;
    }

    /** Adds the children of node to box's flow; inline ones become runs. */
    private void flow(BlockBox box, ElementNode node, String href, boolean underline, BlockBox containing) throws ForcedTerminationException {
        // Counts list items among this node's children only, so an ol of three li gets markers "1.
        // ", "2. " and "3. ", and other children in between do not reset it.
        int item = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            ElementNode child = node.getChild(i);
            if (child.isText()) {
                String text = child.getText();
                // outside pre a line break of the source is white space: only <br> breaks the line
                if (!property(child, "white-space", "normal").startsWith("pre")) text = text.replace('\n', ' ');
                runs(box).add(run(text, child, href, underline));
                continue;
            }
            // Checked before the tag, so a hidden subtree is skipped whole and a hidden img or svg
            // is never loaded or rendered.
            if (child.getDisplayMode() == CssConstants.DISPLAY_NONE) continue;
            int tag = child.getTag();
            int display = child.getDisplayMode();
            String position = property(child, "position", "static");
            if (position.equals("absolute") || position.equals("fixed")) {
                BlockBox b = newBlock(child);
                // The positioned block is its own containing block and does not inherit the
                // surrounding link or underline.
                flow(b, child, null, false, b);
                // It goes into the containing block, not the current one; when the two are the
                // same, the next text starts a fresh run list.
                containing.content.add(new AbsoluteBlock(b, containing));
            } else if (tag == HtmlTags.SVG && child instanceof Element && ((Element) child).source != null) {
                // The svg is rasterised once, here at build time.
                BufferedImage image = SvgRenderer.render(((Element) child).source, fontCache);
                runs(box).add(image(new ImageBox(child, new ImageDrawable(image)), child));
            } else if (tag == HtmlTags.IMG && child instanceof Element && ((Element) child).source != null) {
                // src relative to the URL of the image's own source
                String src = ((Element) child).source.absUrl("src");
                // When no absolute URL can be made, the raw src is used, or "" when there is none.
                if (src.isEmpty()) src = child.getAttribute("src") == null ? "" : child.getAttribute("src");
                runs(box).add(image(new ImageBox(child, src, fontCache.fileCache), child));
            } else if (tag == HtmlTags.BR) {
                // A run of "\n" alone is what breakLines treats as a forced line break.
                runs(box).add(run("\n", child, href, underline));
            } else if (display == CssConstants.DISPLAY_INLINE) {
                // Inside a link, children keep the outer href unless they carry their own.
                String link = href;
                if (tag == HtmlTags.A && child.getAttribute("href") != null) {
                    link = child.getAttribute("href");
                    // relative to the URL of the link's own source; "#name" stays a name in this document
                    String url = child instanceof Element && ((Element) child).source != null ? ((Element) child).source.absUrl("href") : "";
                    if (!link.startsWith("#") && !url.isEmpty()) link = url;
                }
                String decoration = property(child, "text-decoration", "none");
                List<LineBox.Run> before = runs(box);
                // Remembers where this element's runs start in the current list, to find its first
                // run after the recursion.
                int first = before.size();
                // Underline accumulates, so once an ancestor is underlined every descendant run
                // stays underlined.
                flow(box, child, link, underline || decoration.contains("underline"), containing);
                // the element's first run carries the destination it names; an empty one, its block
                String name = anchorName(child);
                // If the element added no runs to this list (it was empty, or began with a block),
                // its name goes to the block instead, but only when the block has no anchor yet.
                if (name != null && first < before.size()) before.get(first).anchor = name;
                else if (name != null && box.anchor == null) box.anchor = name;
            } else if (display == CssConstants.DISPLAY_TABLE) {
                // A table is placed among the blocks, so the text after it starts a new run list.
                box.content.add(table(child, containing));
            } else {
                BlockBox b = newBlock(child);
                if (display == CssConstants.DISPLAY_LIST_ITEM) {
                    String marker = marker(child, ++item);
                    // The marker run is the first run of the item's own block.
                    if (marker != null) runs(b).add(run(marker, child, null, false));
                }
                // A non-static block, such as a relative one, becomes the containing block for its
                // absolute descendants.
                flow(b, child, null, false, position.equals("static") ? containing : b);
                box.content.add(b);
            }
        }
    }

    /** The destination the element names: an &lt;a&gt;'s name, else its id while ids are destinations. */
    private String anchorName(ElementNode e) {
        // An a's name wins over an id.
        if (e.getTag() == HtmlTags.A && e.getAttribute("name") != null) return e.getAttribute("name");
        return idsAsDestinations ? e.getAttribute("id") : null;
    }

    /**
     * The index is used only for decimal; any unknown list-style-type gets the disc bullet.
     */
    private static String marker(ElementNode li, int index) {
        String type = property(li, "list-style-type", "disc");
        switch (type) {
            case "none": return null;
            case "decimal": return index + ". ";
            case "circle": return "\u25e6 ";
            case "square": return "\u25aa ";
            default: return "\u2022 ";
        }
    }

    @SuppressWarnings("unchecked")
    private static List<LineBox.Run> runs(BlockBox box) {
        // A block's content mixes boxes and run lists; a trailing run list is reused so that
        // consecutive inline content shares one list.
        Object last = box.content.isEmpty() ? null : box.content.get(box.content.size() - 1);
        if (last instanceof List) return (List<LineBox.Run>) last;
        List<LineBox.Run> runs = new ArrayList<LineBox.Run>();
        box.content.add(runs);
        return runs;
    }

    /** A run of no text that shows the image in its line. */
    private LineBox.Run image(ImageBox image, ElementNode node) {
        // An image run has empty text; breakLines places it as one word as wide as the image.
        LineBox.Run run = run("", node, null, false);
        run.image = image;
        return run;
    }

    private LineBox.Run run(String text, ElementNode node, String href, boolean underline) {
        Style s = node.getStyle();
        String family = s == null ? "serif" : s.getProperty("font-family", "serif");
        boolean bold = s != null && FontCache.isBold(s.getProperty("font-weight", "normal"));
        boolean italic = s != null && FontCache.isItalic(s.getProperty("font-style", "normal"));
        // Sizes are rounded, so a font size of 13.5 becomes 14.
        float size = Math.round(s == null ? Element.DEFAULT_FONT_SIZE : s.getFloatProperty("font-size", Element.DEFAULT_FONT_SIZE));
        FontInfo font = fontCache.getFont(family, bold, italic);
        // The normal line height is 1.2 times the size, 19.2 for size 16.
        float lineHeight = size * 1.2f;
        String lh = s == null ? "normal" : s.getProperty("line-height", "normal");
        if (!lh.equals("normal")) {
            Length l = Length.parse(lh);
            // A value in em, or one with a unit, resolves through Length against the font size; a
            // bare number such as "1.5" multiplies the size, giving 24 for size 16.
            if (l.isFixed() && !l.isInvalid() && (l.em || !lh.matches("[0-9.]+"))) lineHeight = l.resolve(0, size);
            else if (l.isFixed() && !l.isInvalid()) lineHeight = l.getValue() * size;
            else if (l.isPercent()) lineHeight = l.resolve(size, size);
        }
        // A missing or unknown colour falls back to black.
        Color color = HtmlDocument.colorLookup(s == null ? null : s.getProperty("color", null));
        boolean pre = s != null && s.getProperty("white-space", "normal").startsWith("pre");
        return new LineBox.Run(text, font, size, lineHeight, color == null ? new Color(0, 0, 0) : color, href, underline, pre, bold, italic);
    }

    private TableBox table(ElementNode e, BlockBox containing) throws ForcedTerminationException {
        TableBox table = new TableBox(e);
        // Sections are gathered by kind and then added head, body, foot, so a tfoot written before
        // the rows still ends up last.
        List<TableSection> head = new ArrayList<TableSection>(), body = new ArrayList<TableSection>(), foot = new ArrayList<TableSection>();
        TableSection implicit = null;
        for (int i = 0; i < e.getChildCount(); i++) {
            ElementNode child = e.getChild(i);
            int tag = child.getTag();
            if (child.isText() || child.getDisplayMode() == CssConstants.DISPLAY_NONE) continue;
            if (tag == HtmlTags.COLGROUP) {
                for (int k = 0; k < child.getChildCount(); k++) {
                    if (child.getChild(k).getTag() == HtmlTags.COL) column(table, child.getChild(k));
                }
            } else if (tag == HtmlTags.COL) {
                column(table, child);
            } else if (tag == HtmlTags.TR) {
                // Bare tr rows that follow one another share one implicit body section.
                if (implicit == null) body.add(implicit = new TableSection());
                implicit.addRow(row(table, child, containing));
            } else if (tag == HtmlTags.THEAD || tag == HtmlTags.TBODY || tag == HtmlTags.TFOOT) {
                TableSection section = new TableSection();
                for (int k = 0; k < child.getChildCount(); k++) {
                    ElementNode tr = child.getChild(k);
                    // Only tr children that are not hidden count; other children of a section are
                    // ignored.
                    if (tr.getTag() == HtmlTags.TR && tr.getDisplayMode() != CssConstants.DISPLAY_NONE) section.addRow(row(table, tr, containing));
                }
                (tag == HtmlTags.THEAD ? head : tag == HtmlTags.TFOOT ? foot : body).add(section);
                // An explicit section ends the implicit one, so bare rows after it start a new
                // body section.
                implicit = null;
            }
        }
        for (List<TableSection> group : List.of(head, body, foot)) {
            for (TableSection s : group) table.addSection(s);
        }
        // Called only after every column and section has been added.
        table.finish();
        return table;
    }

    private static void column(TableBox table, ElementNode col) {
        // A col with span n adds n columns of the same width, auto when no width is given.
        int span = TableCell.span(col.getAttribute("span"));
        String width = property(col, "width", null);
        Length l = width == null ? Length.auto() : Length.parse(width);
        for (int k = 0; k < span; k++) table.addColumn(new TableColumn(l, 1));
    }

    private List<TableCell> row(TableBox table, ElementNode tr, BlockBox containing) throws ForcedTerminationException {
        List<TableCell> cells = new ArrayList<TableCell>();
        for (int i = 0; i < tr.getChildCount(); i++) {
            ElementNode td = tr.getChild(i);
            // Only td and th cells that are not hidden are kept.
            if (td.getTag() != HtmlTags.TD && td.getTag() != HtmlTags.TH || td.getDisplayMode() == CssConstants.DISPLAY_NONE) continue;
            TableCell cell = new TableCell(td, table);
            // Cells keep the table's containing block, so positioned content in a cell goes to the
            // block that holds the table.
            flow(cell, td, null, false, containing);
            cells.add(cell);
        }
        return cells;
    }
}
