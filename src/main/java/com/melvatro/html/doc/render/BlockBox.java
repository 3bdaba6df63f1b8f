/*
 * Lays out and paints a CSS block box. renderWithFlags resolves the insets against the width the
 * context holds, stacks child blocks while collapsing the margins between them, and breaks each
 * inline run list into LineBoxes. Once the height is known, it places the deferred AbsoluteBlocks
 * against the padding box. paint then draws the background, the borders, a heading's outline
 * entry, or the visible strips of a box-shadow when the box is a shadow block. The insets field is
 * shared mutable state: computeInsets rewrites it, contentWidth may change its margins, and the
 * width-measuring methods call computeInsets again. paint therefore relies on the last layout
 * pass.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.TableBorder;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.BaseRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Insets;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.Position;
import com.melvatro.html.parser.HtmlTags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A block box: margins, borders, paddings and background around its flow content, which is a
 * sequence of blocks and inline runs (broken into LineBoxes at layout).
 */
public class BlockBox extends Block {
    /**
     * The order top, right, bottom, left is the index order of borderColors, which paint reads as
     * 0 to 3.
     */
    private static final String[] SIDES = {"top", "right", "bottom", "left"};

    /** Flow content in order: Box items (blocks, AbsoluteBlocks) and List&lt;LineBox.Run&gt; items. */
    public final List<Object> content = new ArrayList<Object>();
    public Position shadowPosition;
    /** Blur radius of the box-shadow. */
    public int shadowSize;
    /**
     * These stay 0 unless parseShadow finds at least two lengths; paint reads shadowSpread from
     * the owner when it draws a shadow block.
     */
    protected float shadowX, shadowY, shadowSpread;
    /**
     * A non-null colour is what hasShadow tests, so a colour token alone still marks the box as
     * shadowed, with zero offsets.
     */
    protected Color shadowColor;
    /** The destination name of the box (an &lt;a name&gt; or an id); null for none. */
    public String anchor;
    /** True when page-break-before is always. */
    public boolean breakBefore;
    protected Color background;
    /**
     * Filled by computeInsets for every side, so none of them is null after layout.
     */
    protected final Color[] borderColors = new Color[4];

    public BlockBox(ElementNode element) {
        super(element);
        // Shadow and page-break flags are read once here; the insets wait until the container
        // width is known at layout.
        Style s = style();
        if (s != null) {
            parseShadow(s.getProperty("box-shadow", null));
            breakBefore = "always".equals(s.getProperty("page-break-before", null));
        }
    }

    protected Style style() {
        return element == null ? null : element.getStyle();
    }

    /** Reads "x y [blur [spread]] [color]" of a box-shadow value. */
    private void parseShadow(String value) {
        // A missing value or "none" leaves the box without a shadow.
        if (value == null || value.trim().equals("none")) return;
        List<Float> lengths = new ArrayList<Float>();
        // The lookahead keeps whitespace inside parentheses, so "2px 3px rgb(0, 0, 0)" splits into
        // "2px", "3px" and "rgb(0, 0, 0)".
        for (String token : value.trim().split("\\s+(?![^(]*\\))")) {
            Length l = Length.parse(token);
            // Fixed lengths are resolved against a container width of 0; a token that is neither a
            // length nor a colour is ignored.
            if (l.isFixed() && !l.isInvalid()) lengths.add((float) l.toPixels(0, element));
            else if (HtmlDocument.colorLookup(token) != null) shadowColor = HtmlDocument.colorLookup(token);
        }
        // With fewer than two lengths there are no offsets to read, and they stay 0.
        if (lengths.size() < 2) return;
        shadowX = lengths.get(0);
        shadowY = lengths.get(1);
        if (lengths.size() > 2) shadowSize = Math.round(lengths.get(2));
        if (lengths.size() > 3) shadowSpread = lengths.get(3);
        // A shadow given without a colour is drawn grey.
        if (shadowColor == null) shadowColor = new Color(128, 128, 128);
    }

    public boolean hasShadow() {
        return shadowColor != null;
    }

    private float length(Style s, String property, float cw) {
        Length l = s.getLength(property);
        // Auto, undefined and invalid lengths count as 0, so "margin: auto" gives no margin here;
        // contentWidth centres the box afterwards.
        return l.isAuto() || l.isUndefined() || l.isInvalid() ? 0 : l.toPixels(cw, element);
    }

    private float borderWidth(Style s, String side, float cw) {
        String st = s.getProperty("border-" + side + "-style", "none");
        // A border of style none or hidden takes no space, whatever its width says.
        if (st.equals("none") || st.equals("hidden")) return 0;
        // A missing width defaults to the keyword medium, which resolves to 3px.
        String w = s.getProperty("border-" + side + "-width", "medium");
        if (w.equals("thin")) return 1;
        if (w.equals("medium")) return 3;
        if (w.equals("thick")) return 5;
        return length(s, "border-" + side + "-width", cw);
    }

    /** Resolves margins, borders, paddings, background and border colours against cw. */
    protected void computeInsets(float cw) {
        Style s = style();
        // A shadow block gets zero insets, so its painting depends only on its owner's geometry.
        if (s == null || isShadowBlock()) {
            insets = new Insets(0, 0, 0, 0);
            return;
        }
        // The margins are passed in left, top, right, bottom order, and contentWidth later reads
        // them as insets.left and insets.right.
        insets = new Insets(length(s, "margin-left", cw), length(s, "margin-top", cw), length(s, "margin-right", cw), length(s, "margin-bottom", cw));
        insets.borderTop = borderWidth(s, "top", cw);
        insets.borderRight = borderWidth(s, "right", cw);
        insets.borderBottom = borderWidth(s, "bottom", cw);
        insets.borderLeft = borderWidth(s, "left", cw);
        insets.paddingTop = length(s, "padding-top", cw);
        insets.paddingRight = length(s, "padding-right", cw);
        insets.paddingBottom = length(s, "padding-bottom", cw);
        insets.paddingLeft = length(s, "padding-left", cw);
        background = HtmlDocument.colorLookup(s.getProperty("background-color", null));
        Color text = HtmlDocument.colorLookup(s.getProperty("color", "black"));
        for (int i = 0; i < 4; i++) {
            Color c = HtmlDocument.colorLookup(s.getProperty("border-" + SIDES[i] + "-color", null));
            // A border without its own colour takes the text colour, and black when the text
            // colour cannot be resolved.
            borderColors[i] = c != null ? c : text != null ? text : new Color(0, 0, 0);
        }
    }

    protected boolean isShadowBlock() {
        return element != null && element.getTag() == HtmlTags.SHADOW_BLOCK;
    }

    /** The content width in the container width cw: the style width, or what the margins leave. */
    protected float contentWidth(float cw) {
        Length w = getStyleWidth();
        if ((w.isFixed() || w.isPercent()) && !w.isInvalid()) {
            float cwidth = w.toPixels(cw, element);
            Style s = style();
            // With both margins auto, the leftover space is split evenly: with cw 600, a width of
            // 400 and 20 of borders and paddings, each margin becomes 90.
            if ("auto".equals(s.getProperty("margin-left", null)) && "auto".equals(s.getProperty("margin-right", null))) {
                insets.left = insets.right = Math.max(0, (cw - cwidth - insets.horizontal()) / 2);
            }
            return cwidth;
        }
        // The available width is floored at 0; for example, cw 500, margins 10 and 10, and 30 of
        // borders and paddings give 450.
        float fill = Math.max(0, cw - insets.left - insets.right - insets.horizontal());
        // An absolutely placed block shrinks to its content.
        return owner instanceof AbsoluteBlock ? Math.min(fill, getContentMaxWidth(fill)) : fill;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RenderResult renderWithFlags(Mode mode) throws IOException {
        RenderTarget c = getContext();
        c.checkTermination();
        float cw = c.currentWidth();
        // The insets come first, because the content width depends on them and the margins may be
        // recentred.
        computeInsets(cw);
        float contentW = contentWidth(cw);
        width = contentW + insets.horizontal();
        // Children measure against the content width; this is popped before the height and the
        // absolute blocks are resolved.
        c.pushWidth(contentW);
        // Dropping the previous layout's children keeps a repeated layout from adding them twice.
        clearChildren();
        if (anchor != null) c.putNamedAnchor(new Anchor(this, 0), anchor);
        // Child offsets are measured from the outer edge of the border, so the content starts
        // inside the border and the padding.
        float cx = insets.borderLeft + insets.paddingLeft;
        float cy = insets.borderTop + insets.paddingTop;
        // Holds the previous block's bottom margin until the next item decides how much of it is
        // used.
        float margin = 0;
        // Absolute blocks are set aside and laid out only after this box's height is known.
        List<AbsoluteBlock> absolute = new ArrayList<AbsoluteBlock>();
        Style s = style();
        String align = s == null ? "left" : s.getProperty("text-align", "left");
        for (Object item : content) {
            if (item instanceof AbsoluteBlock) {
                absolute.add((AbsoluteBlock) item);
            } else if (item instanceof Block) {
                Block b = (Block) item;
                b.setParent(this);
                // The child is laid out before it is placed, because its insets and height come
                // from its layout.
                b.renderWithFlags(mode);
                Insets bi = b.getInsets();
                // Adjacent margins collapse to the larger one: a bottom margin of 20 followed by a
                // top margin of 10 leaves a gap of 20.
                cy += Math.max(margin, bi.top);
                b.setOffset(cx + bi.left, cy);
                addChild(b);
                cy += b.height;
                margin = bi.bottom;
            } else {
                for (LineBox.Run r : (List<LineBox.Run>) item) {
                    // Images are laid out first so that breakLines knows their width.
                    if (r.image != null) {
                        r.image.setParent(this);
                        r.image.renderWithFlags(mode);
                    }
                }
                float indent = s == null ? 0 : length(s, "text-indent", contentW);
                List<LineBox> lines = LineBox.breakLines((List<LineBox.Run>) item, contentW, align, indent);
                // white space between blocks gives no line and leaves their margins collapsing
                if (lines.isEmpty()) continue;
                // Lines carry no margin, so the pending block margin is added in full above them.
                cy += margin;
                margin = 0;
                for (int i = lines.size() - 1; i >= 0; i--) {
                    // a name split over lines is kept at its first piece, registered last
                    for (LineBox.Piece p : lines.get(i).pieces) {
                        if (p.run.anchor != null) c.putNamedAnchor(new Anchor(lines.get(i), p.x), p.run.anchor);
                    }
                }
                for (LineBox line : lines) {
                    line.setParent(this);
                    line.setOffset(cx, cy);
                    addChild(line);
                    cy += line.height;
                }
            }
        }
        // The last block's bottom margin stays inside this box rather than collapsing through it.
        cy += margin;
        c.popWidth();
        Length h = s == null ? Length.auto() : s.getLength("height");
        // An auto height ends after the content plus the bottom padding and border: a top border
        // of 1, a padding of 4 and one 20px line give cy 25, and a height of 25 + 4 + 1 = 30.
        height = h.isFixed() && !h.isInvalid() ? h.toPixels(cw, element) + insets.vertical()
                : cy + insets.paddingBottom + insets.borderBottom;
        for (AbsoluteBlock ab : absolute) {
            // Absolute blocks size against the padding box width, which is the border box without
            // its left and right borders.
            c.pushWidth(width - insets.borderLeft - insets.borderRight);
            ab.renderWithFlags(mode);
            Insets ci = ab.child.getInsets();
            // from the padding box, inside the border
            ab.child.setOffset(insets.borderLeft + ci.left, insets.borderTop + ci.top);
            addChild(ab);
            c.popWidth();
        }
        // Box's renderWithFlags produces the result once this geometry is set.
        return super.renderWithFlags(mode);
    }

    @Override
    public RenderResult render() throws IOException {
        BaseRenderer r = (BaseRenderer) getContext();
        // Pushed only while the children render and popped afterwards, so that nested boxes keep
        // the stack balanced.
        r.pushPadding(insets);
        RenderResult v = super.render();
        r.popPadding();
        return v;
    }

    @Override
    protected void paint(RenderContext c) throws IOException {
        BaseRenderer r = (BaseRenderer) c;
        Point p = c.defaultOffset();
        float px = p.getX(), py = p.getY();
        // a box wholly above or below the page belongs to another page
        if (py + height <= 0 || !r.isOnPage(Math.max(0, py))) return;
        if (isShadowBlock()) {
            // The shadow has its owner's size, grown by the spread; the owner placed it
            // SHADOW_OFFSET to the right.
            BlockBox owner = (BlockBox) parent;
            // A shadow block's parent must be an OpacityBox owning the shadow; its colour, spread
            // and size define the rectangle.
            r.setColor(owner.shadowColor);
            // Undoes the owner's SHADOW_OFFSET shift and grows the rectangle by the spread on
            // every side.
            float sx = px - OpacityBox.SHADOW_OFFSET - owner.shadowSpread, sy = py - owner.shadowSpread;
            float sr = sx + owner.width + 2 * owner.shadowSpread, sb = sy + owner.height + 2 * owner.shadowSpread;
            // It shows only where its box does not cover it: above, below, left and right of the box.
            Point b = ((OpacityBox) owner).boxOrigin;
            float br = b.getX() + owner.width, bb = b.getY() + owner.height;
            // The left and right strips span only the rows where the shadow and the box overlap,
            // so no corner is filled twice. For example, a 50x50 box at (100,100) with its shadow
            // at (105,105) gets a bottom strip 5 high and a right strip 45 high.
            float top = Math.max(sy, b.getY()), bottom = Math.min(sb, bb);
            if (sy < b.getY()) c.fillRectFloat(sx, sy, sr - sx, Math.min(sb, b.getY()) - sy);
            if (sb > bb) c.fillRectFloat(sx, Math.max(sy, bb), sr - sx, sb - Math.max(sy, bb));
            if (sx < b.getX() && bottom > top) c.fillRectFloat(sx, top, Math.min(sr, b.getX()) - sx, bottom - top);
            if (sr > br && bottom > top) c.fillRectFloat(Math.max(sx, br), top, sr - Math.max(sx, br), bottom - top);
            return;
        }
        // The page break is reported before anything of this box is drawn.
        if (breakBefore) c.onBreakBox(true, 0, 0, null, 0, 0, null, null);
        if (background != null) {
            r.setColor(background);
            // The background fills the border box; margins lie outside width and height.
            c.fillRectFloat(px, py, width, height);
        }
        if (insets.borderTop > 0) {
            r.setColor(borderColors[0]);
            // The corners are rounded to whole pixels for the trapezoid that drawBorders fills.
            int[] xs = {Math.round(px), Math.round(px + insets.borderLeft), Math.round(px + width - insets.borderRight), Math.round(px + width)};
            int[] ys = {Math.round(py), Math.round(py + insets.borderTop)};
            drawBorders(xs, ys, c, null, width);
        }
        if (insets.borderRight > 0) {
            r.setColor(borderColors[1]);
            // Right, bottom and left borders are plain rectangles that overlap the top border at
            // the corners.
            c.fillRectFloat(px + width - insets.borderRight, py, insets.borderRight, height);
        }
        if (insets.borderBottom > 0) {
            r.setColor(borderColors[2]);
            c.fillRectFloat(px, py + height - insets.borderBottom, width, insets.borderBottom);
        }
        if (insets.borderLeft > 0) {
            r.setColor(borderColors[3]);
            c.fillRectFloat(px, py, insets.borderLeft, height);
        }
        int tag = element == null ? -1 : element.getTag();
        // The level comes from the tag's distance to H1, so tag ids H1 to H6 must be consecutive;
        // a heading is reported only when its top edge is on the page.
        if (tag >= HtmlTags.H1 && tag <= HtmlTags.H6 && r.isOnPage(py)) {
            // Runs of whitespace in the heading text are collapsed so the outline title is one
            // line.
            String title = element.getText().trim().replaceAll("\\s+", " ");
            c.onHeading(true, "h" + (tag - HtmlTags.H1 + 1), height, 0, title, null);
            c.drawBookmark(py, title);
        }
    }

    /**
     * Draws the top border: xs are its outer left, inner left, inner right and outer right x, ys
     * its outer and inner y. A solid border is filled, other styles draw its two edges.
     */
    protected void drawBorders(int[] paintBoundsX, int[] paintBoundsY, RenderContext ctx, TableBorder table, float cPW) {
        // A collapsed-table border is set before any stroke is drawn.
        if (table != null) ctx.setTableBorder(table);
        int bs = parseBorderStyle(style() == null ? null : style().getProperty("border-top-style", null));
        // A border one pixel thick is drawn as a single line, whatever its style.
        if (paintBoundsY[0] + 1 == paintBoundsY[1]) {
            ctx.drawLine(paintBoundsX[0], paintBoundsY[0], paintBoundsX[3], paintBoundsY[0]);
        } else if (bs == 0) {
            ctx.drawPolygon(new int[]{paintBoundsX[0], paintBoundsX[3], paintBoundsX[2], paintBoundsX[1]},
                    new int[]{paintBoundsY[0], paintBoundsY[0], paintBoundsY[1], paintBoundsY[1]}, 4);
        } else {
            // Other styles draw only the outer and inner edges.
            ctx.drawLine(paintBoundsX[0], paintBoundsY[0], paintBoundsX[3], paintBoundsY[0]);
            ctx.drawLine(paintBoundsX[1], paintBoundsY[1], paintBoundsX[2], paintBoundsY[1]);
        }
    }

    /** 0 for solid and the 3-D styles (filled), 1 double, 2 dashed, 3 dotted, -1 none. */
    public int parseBorderStyle(String style) {
        // A missing style counts as solid.
        if (style == null) return 0;
        switch (style.trim().toLowerCase()) {
            case "none":
            case "hidden": return -1;
            case "double": return 1;
            case "dashed": return 2;
            case "dotted": return 3;
            default: return 0;
        }
    }

    public float getShadowX(float size) {
        // The size argument is not used; these return the parsed values.
        return shadowX;
    }

    public float getShadowY(float size) {
        return shadowY;
    }

    /** The spread on both sides: how much wider than the box the shadow is. */
    public int getShadowWidth(float cPW) {
        // A spread of 3 on each side gives 6.
        return Math.round(2 * shadowSpread);
    }

    public int getShadowSize(float cPW) {
        return shadowSize;
    }

    /** The box's offset in its parent, counted upward. */
    public float getOffsetY(RenderContext c) {
        // The sign is flipped, so a box placed lower in its parent returns a more negative value.
        return -y;
    }

    public int getHeight(float cPW) throws ForcedTerminationException {
        return Math.round(height);
    }

    public int getTotalHeight(float cPW) {
        return Math.round(height);
    }

    public int getTotalWidth(float cPW) {
        // Unlike getHeight, this includes the left and right margins.
        return Math.round(width + insets.left + insets.right);
    }

    @Override
    protected float measurePreferredWidth() {
        // The preferred width adds borders and paddings to the unbroken content width, but no
        // margins.
        return getContentMaxWidth(width) + insets.horizontal();
    }

    /** Borders and paddings on the left and right for the container width. */
    public float getInsetsWidth(float cw) {
        // This rewrites the insets of a box that may already be laid out.
        computeInsets(cw);
        return insets.horizontal();
    }

    /** The outer width of a fixed-width block, or -1. */
    private float fixedOuterWidth(float cw) {
        Length w = getStyleWidth();
        // Only fixed widths count; a percentage or auto width returns -1.
        if (!w.isFixed() || w.isInvalid()) return -1;
        computeInsets(cw);
        // A width of 200, 10 of borders and paddings and margins of 5 each give 220.
        return w.toPixels(cw, element) + insets.horizontal() + insets.left + insets.right;
    }

    /** The narrowest the content can be: its widest word or block. */
    @SuppressWarnings("unchecked")
    public float getContentMinWidth(float cw) {
        float w = 0;
        for (Object item : content) {
            if (item instanceof BlockBox) {
                // Only BlockBox items are measured; other blocks and absolute boxes add nothing.
                w = Math.max(w, ((BlockBox) item).getOuterWidth(cw, true));
            } else if (item instanceof List) {
                for (LineBox.Run r : (List<LineBox.Run>) item) {
                    if (r.image != null) w = Math.max(w, r.image.width);
                    // Preformatted runs break only at newlines, other runs at any whitespace, and
                    // each piece is measured in the run's font and size.
                    for (String word : r.text.split(r.pre ? "\n" : "\\s+")) w = Math.max(w, r.font.getWidth(word, r.size));
                }
            }
        }
        return w;
    }

    /** The width the content takes without breaking lines. */
    @SuppressWarnings("unchecked")
    public float getContentMaxWidth(float cw) {
        float w = 0;
        for (Object item : content) {
            if (item instanceof BlockBox) {
                w = Math.max(w, ((BlockBox) item).getOuterWidth(cw, false));
            } else if (item instanceof List) {
                // Breaking at a width this large keeps every run on its line, so the widest line
                // is the unbroken width.
                for (LineBox line : LineBox.breakLines((List<LineBox.Run>) item, Float.MAX_VALUE / 4, "left", 0)) w = Math.max(w, line.width);
            }
        }
        return w;
    }

    /** The minimum or unbroken width of the block with its insets and margins. */
    protected float getOuterWidth(float cw, boolean min) {
        float fixed = fixedOuterWidth(cw);
        // A fixed width wins over anything the content could ask for.
        if (fixed >= 0) return fixed;
        float content = min ? getContentMinWidth(cw) : getContentMaxWidth(cw);
        // The insets are recomputed after the content is measured, so nested measurements cannot
        // leave them stale for this box.
        computeInsets(cw);
        return content + insets.horizontal() + insets.left + insets.right;
    }
}
