package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.pdf.builder.PdfAnnotation;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import com.melvatro.pdf.builder.PdfImage;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfString;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import static com.melvatro.util.TextUtils.formatNumber;

/**
 * Renderer that paints pages of a PdfDocumentBuilder: one PdfPage per page, drawing in render
 * units through the page's transform, text in Type0 fonts, links as Link annotations, headings
 * as outline items (when bookmarks are on), opacity through an ExtGState.
 */
public class PdfRenderer extends BaseRenderer {
    private final PdfDocumentBuilder pdf;
    private final PageMargins margins;
    private final float factor;
    private final boolean bookmarks;
    private PdfPage page;
    private int headingLevel = 1;
    private int resourceCount;
    /** The GoTo actions of links into this document, with the names they go to. */
    private final Map<PdfDictionary, String> internalLinks = new IdentityHashMap<PdfDictionary, String>();

    /**
     * width is the layout width and pageHeight the page's content height, both in render units;
     * factor converts render units to points.
     */
    public PdfRenderer(MELVATRO melvatro, OutputTarget target, PdfDocumentBuilder pdf, float width, float pageHeight,
                       PageMargins margins, float factor, boolean bookmarks, Vector<StatusMessage> statusMessages) {
        super(melvatro, target, width, pageHeight, statusMessages);
        this.pdf = pdf;
        this.margins = margins;
        this.factor = factor;
        this.bookmarks = bookmarks;
        // Drawing is given in render units; scale maps them to points.
        this.scale = factor;
        ++instanceCount;
    }

    /** Starts the page showing the document from y = top to y = bottom (render units). */
    public void startPage(int pageNumber, PageSize size, int top, int bottom) throws IOException {
        beginPage(Math.round(baseWidth), size, target, margins.top, top, 0, margins.bottom, bottom - top, bottom);
        // The running position restarts at (0, -top), so the page shows the document from top.
        clearPositionIfUnlocked();
        page = pdf.prepareNextPage(size, margins, false, factor, 0, 0, 0);
        page.beginPaint(false, false);
        // the page shows only what lies between its own top and bottom
        page.appendContent("0 0 " + Math.round(baseWidth) + " " + (bottom - top) + " re W n\n");
        pageLimit = bottom - top;
        pageSize = size;
    }

    @Override
    public void endPage() {
        page.endPaint();
        page.close();
    }

    private String fill() {
        // PDF takes colour components in 0..1; for example, red 255 gives 1.
        return formatNumber(color.red / 255.0) + " " + formatNumber(color.green / 255.0) + " " + formatNumber(color.blue / 255.0) + " rg\n";
    }

    private String stroke() {
        // The line width is written again with every stroke, so a setStroke call takes effect on
        // the next one.
        return formatNumber(color.red / 255.0) + " " + formatNumber(color.green / 255.0) + " " + formatNumber(color.blue / 255.0)
                + " RG " + formatNumber(lineWidth) + " w\n";
    }

    @Override
    public void drawRectF(float x, float y, float width, float height) {
        page.appendContent(fill() + formatNumber(x) + " " + formatNumber(y) + " " + formatNumber(width) + " "
                + formatNumber(height) + " re f\n");
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        page.appendContent(stroke() + x + " " + y + " " + width + " " + height + " re S\n");
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int pointCount) {
        StringBuilder sb = new StringBuilder(stroke());
        // The first point starts the path and the others extend it; pointCount must not exceed
        // either array's length.
        for (int i = 0; i < pointCount; i++) sb.append(xPoints[i]).append(' ').append(yPoints[i]).append(i == 0 ? " m\n" : " l\n");
        page.appendContent(sb.append("S\n").toString());
    }

    @Override
    public void fillShape(Shape shape) {
        StringBuilder sb = new StringBuilder(fill());
        float[] c = new float[6];
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO: sb.append(formatNumber(c[0])).append(' ').append(formatNumber(c[1])).append(" m\n"); break;
                case PathIterator.SEG_LINETO: sb.append(formatNumber(c[0])).append(' ').append(formatNumber(c[1])).append(" l\n"); break;
                case PathIterator.SEG_QUADTO:
                    sb.append(formatNumber(c[0])).append(' ').append(formatNumber(c[1])).append(' ').append(formatNumber(c[0])).append(' ')
                            .append(formatNumber(c[1])).append(' ').append(formatNumber(c[2])).append(' ').append(formatNumber(c[3])).append(" c\n");
                    break;
                case PathIterator.SEG_CUBICTO:
                    for (int i = 0; i < 6; i++) sb.append(formatNumber(c[i])).append(' ');
                    sb.append("c\n");
                    break;
                // SEG_CLOSE closes the subpath.
                default: sb.append("h\n");
            }
        }
        page.appendContent(sb.append("f\n").toString());
    }

    @Override
    public void setStroke(Stroke stroke) {
        // Any other Stroke is ignored, and the previous line width stays.
        if (stroke instanceof BasicStroke) lineWidth = ((BasicStroke) stroke).getLineWidth();
    }

    @Override
    public void drawString(String text, int x, int y) {
        drawStringF(text, x, y);
    }

    @Override
    public void drawStringF(String text, float x, float y) {
        // Text is painted with the fill colour, so the colour is written again before each run.
        page.appendContent(fill());
        page.setFont(pdf.getFont(font), fontSize);
        page.showText(x, y, text);
    }

    /**
     * A link to a name of this document goes to its place (its destination is set by
     * addDestinations once every page is made); other links open their URL.
     */
    @Override
    public void drawLink(LayoutBox box, String href, URL url, String title) {
        // Without '#', indexOf gives -1 and the whole href is taken as the name.
        String name = href.substring(href.indexOf('#') + 1);
        boolean inside = hasAnchorName(name) && (href.startsWith("#") || getBaseUrl() != null && isSameDocumentLink(href));
        // An outside link with no URL gets no annotation.
        if (url == null && !inside) return;
        PdfAnnotation link = new PdfAnnotation(page, "Link", box);
        PdfDictionary action = new PdfDictionary(page.writer);
        if (inside) {
            action.put("S", new PdfName("GoTo"));
            // The GoTo action gets its D entry in addDestinations; identity keys keep two equal
            // actions apart.
            internalLinks.put(action, name);
        } else {
            action.put("S", new PdfName("URI"));
            action.put("URI", new PdfString(url.toString()));
        }
        link.put("A", action);
        PdfArray border = new PdfArray(page.writer);
        // A Border of [0 0 0] draws no border around the link.
        for (int i = 0; i < 3; i++) border.add(new PdfInteger(0));
        link.put("Border", border);
        page.addAnnotation(link);
    }

    /**
     * Makes each anchor on a page (anchors maps its name to its 1-based page, as
     * collectAnchorPages gives it) a named destination of the document, at the anchor's place,
     * and points the links to it there.
     */
    public void addDestinations(Map<String, String> anchors) {
        for (Map.Entry<String, String> anchor : anchors.entrySet()) {
            // The page number must be numeric; anything else throws NumberFormatException.
            int index = Integer.parseInt(anchor.getValue());
            // Anchors on pages past the last page made are skipped.
            if (index > pdf.getPageCount()) continue;
            // A page starts where the one before it ends; for example, page 3 starts at
            // entries[1], and page 1 starts at 0.
            float top = index == 1 ? 0 : entries.get(index - 2).getPosition();
            PdfPage target = pdf.getPage(index - 1);
            PdfArray dest = pdf.getDestination(target, namedAnchors.get(anchor.getKey()).getY() - top);
            pdf.addNamedDestination(anchor.getKey(), dest);
            // Links to names with no anchor keep their action without a D entry.
            for (Map.Entry<PdfDictionary, String> link : internalLinks.entrySet()) {
                if (link.getValue().equals(anchor.getKey())) link.getKey().put("D", dest);
            }
        }
    }

    @Override
    public void onHeading(boolean start, String type, float height, float delta, String content, String s5) {
        // The type is taken as a letter followed by the level, so "h2" gives 2; anything else
        // throws NumberFormatException.
        headingLevel = Integer.parseInt(type.substring(1));
    }

    @Override
    public void addBookmark(float position, String title) {
        if (!bookmarks) return;
        try {
            pdf.addOutlineItem(title, headingLevel, page, position);
        } catch (PdfException e) {
            // The checked PdfException is wrapped because this override cannot declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Paints what follows with the opacity set by setOpacity, through an ExtGState. */
    @Override
    public void openGroup() {
        // One counter serves both GS and Im names, so no resource name repeats within this
        // renderer.
        String name = "GS" + (++resourceCount);
        PdfDictionary state = new PdfDictionary(page.writer);
        state.put("Type", new PdfName("ExtGState"));
        state.put("ca", new PdfReal(opacity));
        state.put("CA", new PdfReal(opacity));
        // The ExtGState dictionary is made on the page's first group.
        PdfDictionary states = (PdfDictionary) page.resources.getEntry("ExtGState");
        if (states == null) {
            states = new PdfDictionary(page.writer);
            page.resources.put("ExtGState", states);
        }
        states.put(name, state);
        // q saves the graphics state and endGroup's Q restores it, so the two calls must come in
        // pairs.
        page.appendContent("q /" + name + " gs\n");
    }

    @Override
    public void endGroup() {
        page.appendContent("Q\n");
    }

    /** Shows the pixels (an inline SVG drawn to pixels, a loaded picture) in the box x, y, width, height. */
    @Override
    public void drawImage(ImageDrawable src, int x, int y, int width, int height) {
        String name = "Im" + (++resourceCount);
        PdfImage image = new PdfImage(page.writer, src.image, name);
        page.addXObject(image, image.id, name);
        // The negative height flips the image so its top row lands at y; for example, 100x50 at
        // (10,20) gives "100 0 0 -50 10 70 cm".
        page.appendContent("q " + width + " 0 0 " + (-height) + " " + x + " " + (y + height) + " cm /" + name + " Do Q\n");
    }

    /** Shows the picture at the image's location, loaded through the document's FileCache. */
    @Override
    public void drawImage(CachedImage image, int x, int y, int width, int height, int border, String alt, String title,
                          String source, String format, boolean inline) throws ForcedTerminationException {
        // When read gives no picture, nothing is drawn.
        BufferedImage picture = image.read(pdf.fontCache.fileCache);
        if (picture != null) drawImage(new ImageDrawable(picture), x, y, width, height);
    }
}
