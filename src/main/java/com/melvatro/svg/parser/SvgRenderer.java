/*
 * Renders the text content of an inline svg into an ARGB image. render parses the element into a
 * TextContainer tree through SvgParser, sizes the image, and turns on antialiasing and fractional
 * metrics. It then fits the viewBox and walks the tree depth-first with draw. A text or tspan
 * element updates the shared current position before its children. Each run is measured as a glyph
 * vector, moved by text-anchor if it starts a chunk, painted, and then advances x. A textPath is
 * handled by drawTextPath, which lays its collected text along the referenced path with
 * TextOnPathStroke.
 */
package com.melvatro.svg.parser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import org.jsoup.nodes.Element;

import com.melvatro.html.doc.elements.TextFormatter;

/**
 * Draws the text of an inline svg element (text, tspan, textPath) on a transparent image of the
 * svg's width and height (300 x 150 when not given), one pixel per user unit, with the viewBox
 * fitted in and centred.
 */
public class SvgRenderer {
    private Graphics2D g2;
    private FontFactory fonts;
    private SvgContext context;
    // The current text position, and whether the next run starts a chunk (an absolute x).
    private float x, y;
    /**
     * Set when an element gives an absolute x, and cleared by the first run drawn after it, so
     * text-anchor moves only that run.
     */
    private boolean chunkStart;
    /**
     * True when the last painted run ended in a space. Only text elements reset it, so a tspan
     * keeps collapsing white space across the runs of its text element.
     */
    private boolean afterSpace;

    private SvgRenderer(Graphics2D g2, FontFactory fonts, SvgContext context) {
        this.g2 = g2;
        this.fonts = fonts;
        this.context = context;
    }

    public static BufferedImage render(Element svg, FontFactory fonts) {
        SvgContext context = new SvgContext();
        TextContainer root = SvgParser.parse(svg, context);
        Float w = root.element.getLength("width", null);
        Float h = root.element.getLength("height", null);
        // A fractional size rounds up, so width="120.4" gives 121 pixels. A missing value, or one
        // below 1, falls back to 300 (height to 150).
        int width = w != null && w >= 1? (int)Math.ceil(w): 300;
        int height = h != null && h >= 1? (int)Math.ceil(h): 150;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        String viewBox = root.element.getString("viewBox");
        String[] vb = viewBox == null? new String[0]: viewBox.split("[\\s,]+");
        if (vb.length == 4) {
            try {
                float vx = Float.parseFloat(vb[0]), vy = Float.parseFloat(vb[1]);
                float vw = Float.parseFloat(vb[2]), vh = Float.parseFloat(vb[3]);
                if (vw > 0 && vh > 0) {
                    // The three transforms run in this order. For example, a 300 x 150 image with
                    // viewBox "0 0 100 100" gets scale min(3, 1.5) = 1.5. The content is then 150
                    // x 150, moved right by 75 to centre it, and finally offset by -vx, -vy in
                    // user units.
                    float scale = Math.min(width / vw, height / vh);
                    g2.translate((width - vw * scale) / 2, (height - vh * scale) / 2);
                    g2.scale(scale, scale);
                    g2.translate(-vx, -vy);
                }
            } catch (NumberFormatException e) {
                // an unreadable viewBox is ignored, as SVG does
            }
        }
        new SvgRenderer(g2, fonts, context).draw(root);
        g2.dispose();
        return image;
    }

    private void draw(TextContainer c) {
        String tag = c.element.tag;
        if (tag.equals("text") || tag.equals("tspan")) {
            if (tag.equals("text")) afterSpace = true;
            // An absolute x starts a new chunk, and dx is added after it, so x="10" dx="5" puts
            // the text at 15.
            if (c.style.x != null) {
                x = c.style.x;
                chunkStart = true;
            }
            if (c.style.y != null) y = c.style.y;
            if (c.style.dx != null) x += c.style.dx;
            if (c.style.dy != null) y += c.style.dy;
        } else if (tag.equals("textpath")) {
            drawTextPath(c);
            return;
        }
        // Children are drawn in document order and share x, so each run or tspan continues where
        // the previous one ended.
        for (TextNode child : c.children) {
            if (child instanceof TextContainer) draw((TextContainer)child);
            else drawRun(child);
        }
    }

    private void drawRun(TextNode run) {
        String text = TextFormatter.format(run.text, false, true);
        // Collapsed white space: no space at the start of a text element or after another space.
        if (afterSpace && text.startsWith(" ")) text = text.substring(1);
        // A run that is empty after white space collapses is skipped without a font lookup. A run
        // whose factory gives no metrics is skipped too, and afterSpace keeps its old value.
        Font font = text.isEmpty()? null: font(run);
        if (font == null) return;
        afterSpace = text.endsWith(" ");
        GlyphVector gv = font.createGlyphVector(g2.getFontRenderContext(), text);
        // The position after the last glyph is the advance of the whole run.
        float width = (float)gv.getGlyphPosition(gv.getNumGlyphs()).getX();
        // With anchor "middle" and width 40 at x = 100, the run starts at 80, and x ends at 120.
        if (chunkStart) {
            String anchor = run.parent.getTextAnchor();
            if (anchor.equals("middle")) x -= width / 2;
            else if (anchor.equals("end")) x -= width;
            chunkStart = false;
        }
        paint(gv.getOutline(x, y), run);
        x += width;
    }

    /** The runs of a textPath are laid along the path it names as one string in its first run's font. */
    private void drawTextPath(TextContainer c) {
        String href = c.element.getString("href");
        if (href == null) href = c.element.getString("xlink:href");
        // Only local "#id" references resolve through context.ids, and href is tried before
        // xlink:href.
        SvgElement target = href != null && href.startsWith("#")? context.ids.get(href.substring(1)): null;
        if (target == null || !target.tag.equals("path")) return;
        StringBuilder sb = new StringBuilder();
        TextNode first = collectText(c, sb);
        String text = TextFormatter.format(sb.toString(), false, true).trim();
        Font font = first == null? null: font(first);
        if (font == null || text.isEmpty()) return;
        Path2D path = target.toPath();
        String start = c.style.startOffset;
        // A percentage is taken of the path length, so "50%" on a path 200 long gives 100.
        Float offset = start != null && start.endsWith("%")
            ? c.element.getLength("startOffset", TextOnPathStroke.measureLength(path))
            : c.element.getLength("startOffset", null);
        // The whole text is laid out with the metrics of the first run, so all of it uses one
        // font.
        TextOnPathStroke stroke = new TextOnPathStroke(text, first.getFontMetrics(), false,
            offset != null? offset: 0, 0);
        paint(stroke.createStrokedShape(path), first);
    }

    private static TextNode collectText(TextContainer c, StringBuilder sb) {
        TextNode first = null;
        for (TextNode child : c.children) {
            TextNode n = child;
            if (child instanceof TextContainer) n = collectText((TextContainer)child, sb);
            else sb.append(child.text);
            // A nested container that has no runs returns null, so a later child can still supply
            // the first run.
            if (first == null) first = n;
        }
        return first;
    }

    /** The run's font from the factory, which sizes it (its default size when the run sets none). */
    private Font font(TextNode run) {
        // This fills in the run's metrics, and getFontMetrics reads them only after this call.
        run.loadFontMetrics(context, g2, fonts, false);
        FontMetrics fm = run.getFontMetrics();
        return fm == null? null: fm.getFont();
    }

    private void paint(Shape shape, TextNode run) {
        Color fill = run.getFill();
        g2.setColor(fill != null? fill: Color.BLACK);
        g2.fill(shape);
        // The stroke is drawn after the fill so the outline lies on top. It needs both a colour
        // and a positive width.
        if (run.style.stroke != null && run.style.strokeWidth > 0) {
            g2.setColor(run.style.stroke);
            g2.setStroke(new BasicStroke(run.style.strokeWidth));
            g2.draw(shape);
        }
    }
}
