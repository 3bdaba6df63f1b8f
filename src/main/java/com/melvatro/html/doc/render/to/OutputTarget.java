package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.AbsoluteBlock;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.Box;
import com.melvatro.html.doc.render.BoxBuilder;
import com.melvatro.html.doc.render.Layer;
import com.melvatro.html.doc.render.LayoutContext;
import com.melvatro.html.doc.render.LineBox;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.render.RenderNode;
import com.melvatro.html.doc.render.TableCell;
import com.melvatro.html.doc.util.Point;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An output format: page geometry, the box tree of the document (renderRoot), its pages
 * (renderPages) and the writing of them (renderTo).
 */
public abstract class OutputTarget {
    public enum Result { Done }

    /** Layout width in render units; 0 takes the caller's width, negative derives it from the page. */
    public int resolution;
    public String mode;
    public Vector<StatusMessage> statusMessages;
    public String author;
    public double indent;
    public float scale = 1;
    public ProgressMonitor progress;
    public String defaultFont;
    public Node root;
    public RenderNode styler;
    public PageSize pageSize = PageSize.A4;
    public PageMargins pageMargins = new PageMargins(36, 36, 36, 36);

    public abstract Result renderTo(DocumentContext document, MELVATRO melvatro, int defResolution, OutputStream out) throws IOException;

    public PageSize getPageSize(int page, int pageCount) {
        return pageSize;
    }

    public PageMargins getPageMargins(int page, int pageCount) {
        return pageMargins;
    }

    /**
     * The layout width in units for a usable page width in points: the resolution, or
     * defResolution when it is 0. A negative resolution derives it from the usable width: for
     * example, 500 points gives 675 units, and the factor 0.7407407 (1/1.35) maps 675 back to 500.
     */
    protected int renderResolution(int defResolution, float usableWidth) {
        // The +0.5f rounds half up for a positive width; for example, 500 * 1.35 = 675.0 gives
        // 675.
        return resolution < 0 ? (int) (usableWidth * 1.35f + 0.5f) : resolution > 0 ? resolution : defResolution;
    }

    /** Points per layout unit for renderResolution. */
    protected float factor(int renderResolution, float usableWidth) {
        // With a fixed resolution the factor spreads the usable width over it; for example, 500
        // points over 1000 units gives 0.5 points per unit.
        return resolution < 0 ? 0.7407407f : usableWidth / renderResolution;
    }

    /**
     * Builds the box tree of element and lays it out in the renderer's width at origin. A parent
     * box, when given, is the box the tree's widths and context come from; a layer, when given,
     * receives the tree. The tree's root also runs the ApplyComputed pass (styler).
     */
    public Node renderRoot(Element element, boolean measureOnly, Box parent, Layer layer, Point origin,
                           BaseRenderer renderer, DocumentContext document) throws IOException {
        BlockBox box = new BoxBuilder(document.getFontCache(), document.isIdsAsDestinations()).build(element);
        // With a parent, widths come from that box; without one, the renderer is the context.
        if (parent != null) box.setParent(parent);
        else box.setContext(renderer);
        box.renderWithFlags(measureOnly ? LayoutContext.Mode.Measure : LayoutContext.Mode.Full);
        // The page box is set after layout because it needs the laid-out height.
        renderer.setPageBox(0, 0, Math.round(renderer.getBaseWidth()), Math.round(box.height));
        box.setOffset(origin.getX(), origin.getY());
        if (layer != null) layer.addChild(box);
        styler = box;
        return box;
    }

    /**
     * Cuts the content between fromY and toY into pages of the renderer's page height and, when
     * addEntries is set, records each page's end as a sort entry of the renderer (the last one at
     * toY). Lines and table cells no taller than a page are kept whole; forced breaks
     * (page-break-before) count when forcedBreaks is set. Returns by how much the tallest unit
     * overflows a page (0 when all fit).
     */
    public int renderPages(int firstPage, int lastPage, PageSize size, int fromY, int toY, float factor,
                           boolean forcedBreaks, boolean addEntries, BaseRenderer renderer) {
        float pageHeight = renderer.pageY;
        List<Node> units = new ArrayList<Node>();
        // The units come in tree order, so the page tops below only move down.
        collectUnits(root, units, pageHeight);
        float pageTop = fromY;
        int overflow = 0;
        for (Node unit : units) {
            float top = unit.getAbsoluteY();
            boolean whole = unit instanceof LineBox || unit instanceof TableCell || unit.getChild() == null;
            boolean forced = forcedBreaks && unit instanceof BlockBox && ((BlockBox) unit).breakBefore;
            // Units starting outside [fromY, toY) are skipped, and toY itself is excluded.
            if (top < fromY || top >= toY) continue;
            // A break needs top > pageTop, so a unit already at a page top never opens an empty
            // page; a whole unit too tall for any page stays there and overflows.
            if (top > pageTop && (forced || whole && top + unit.height > pageTop + pageHeight)) {
                // The entry's position is the unit's top, which is where the previous page ends.
                if (addEntries) renderer.addEntry(new RenderTarget.SortEntry(root, true, Math.round(top)));
                pageTop = top;
            }
            // Only whole units count, and a unit that fits gives a negative value, so overflow
            // stays 0; for example, a 900-unit line on an 800-unit page gives 100.
            if (whole) overflow = Math.max(overflow, Math.round(unit.height - pageHeight));
        }
        // This closing entry is always added, so the last page ends at toY even when no break was
        // found.
        if (addEntries) renderer.addEntry(new RenderTarget.SortEntry(root, true, toY));
        return overflow;
    }

    /**
     * The units a page break may come before: lines, table cells, empty boxes and forced breaks; a
     * cell taller than a page gives its own units instead.
     */
    private static void collectUnits(Node node, List<Node> units, float pageHeight) {
        for (Node n = node.getChild(); n != null; n = n.next) {
            // Absolutely placed blocks are not page-break units; absoluteBottom takes them into
            // account instead.
            if (n instanceof AbsoluteBlock) continue;
            // && binds tighter than ||, so the height test applies only to table cells; a taller
            // cell falls through and its children become the units.
            if (n instanceof LineBox || n instanceof TableCell && n.height <= pageHeight || n.getChild() == null) {
                units.add(n);
            } else {
                // A block with a forced break is a unit itself, so the break comes before it, and
                // then its children are units too.
                if (n instanceof BlockBox && ((BlockBox) n).breakBefore) units.add(n);
                collectUnits(n, units, pageHeight);
            }
        }
    }

    /** The lowest bottom edge of the absolutely placed blocks under node, from the document top. */
    protected static int absoluteBottom(Node node) {
        // 0 when there are no absolutely placed blocks, so the caller's own height wins.
        int bottom = 0;
        for (Node n = node.getChild(); n != null; n = n.next) {
            if (n instanceof AbsoluteBlock) {
                Node b = ((AbsoluteBlock) n).child;
                // The bottom is node's absolute y, plus the block's top, plus its child's y and
                // height.
                bottom = Math.max(bottom, Math.round(node.getAbsoluteY() + n.getTop() + b.y + b.height));
            }
            bottom = Math.max(bottom, absoluteBottom(n));
        }
        return bottom;
    }

    /** The running header layer of the page; this layout makes none. */
    public Layer getLayer(int page, int pageCount, int maxHeight, int offset) {
        return null;
    }

    /** The overlay (footer) layer of the page; this layout makes none. */
    public Layer getOverlay(int page, int pageCount, int maxHeight, int offset) {
        return null;
    }

    /**
     * Lays the root out again in availableWidth and returns how much wider than that it came out.
     */
    public int reflow(RenderContext context, int entryPosition, int entryCount, int topY, int start, int availableWidth) throws IOException {
        // Any root that is not a Box is not laid out again and reports no overflow.
        if (!(root instanceof Box)) return 0;
        // The width is pushed only for this one layout and popped right after it.
        context.pushWidth(availableWidth);
        ((Box) root).renderWithFlags(LayoutContext.Mode.Full);
        context.popWidth();
        // For example, a root 620 wide in an available width of 600 gives 20; a narrower root
        // gives 0.
        return Math.max(0, Math.round(root.width - availableWidth));
    }
}
