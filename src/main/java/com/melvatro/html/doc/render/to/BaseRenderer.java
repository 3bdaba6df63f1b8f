/*
 * Gives the render tree's drawing calls a common base: each RenderContext call is forwarded, often
 * with renamed, reordered or dropped arguments, to a hook that here is empty or has a small
 * default, and a format overrides the hooks it can write. It also keeps the state those hooks
 * read: the current colour, font, size and bold and italic style, opacity, a stack of paddings,
 * the page limit and document options such as author, subject and keywords. setAvailableHeight
 * switches between a measuring pass, when isPainting is false, and a writing pass. fontSpec turns
 * render-unit font sizes into points for flow formats.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.fonts.FontInfo;
import com.melvatro.fonts.FontSpec;
import com.melvatro.html.doc.BlockModel;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.TableBorder;
import com.melvatro.html.doc.elements.Section;
import com.melvatro.html.doc.render.LinkTarget;
import com.melvatro.html.doc.render.RenderControl;
import com.melvatro.html.doc.render.TableColumn;
import com.melvatro.html.doc.util.Insets;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Region;

import java.awt.BasicStroke;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Renderer base: implements RenderContext's drawing calls by forwarding them to primitive hooks
 * that each output format overrides (RtfRenderer, PdfRenderer). A hook a format does not
 * override draws nothing in that format.
 */
public abstract class BaseRenderer extends RenderContext implements Section {
    /** Renderers made so far. */
    public static int instanceCount;

    /**
     * moveY adds each step to yOffset.
     */
    public float yOffset;
    public float height;
    public float initialHeight;
    public PageMargins pageMargins;
    public float bodyHeight;
    /**
     * setScale and applyScale both store here.
     */
    public float scale = 1;
    public float lineWidth = 1;
    /** Font sizes in points; the first is the default size. */
    public List<Integer> fontSizes = new ArrayList<Integer>(List.of(12));
    /**
     * Keys in use here: author, subject, keywords, and any name addMetadata gets; a repeated key
     * replaces its value.
     */
    public HashMap<String, String> documentOptions = new HashMap<String, String>();
    public HashMap<String, String> outputOptions = new HashMap<String, String>();
    public ProgressMonitor progress;
    public String defaultFont;
    protected boolean repeatPass;
    /**
     * Set by setAvailableHeight and read through isPainting.
     */
    private boolean measuring;

    /**
     * Black until setColor gets a non-null colour.
     */
    protected Color color = new Color(0, 0, 0);
    protected FontInfo font;
    /**
     * The size setFont passes to fontSpec, in render units; setFontSize replaces it with a whole
     * number.
     */
    protected float fontSize = 16;
    /** The style of the text drawn next (setTextStyle, setFontStyle), carried into the FontSpec. */
    protected boolean bold, italic;
    /**
     * setOpacity sets it, endOpacity sets it back to 1.
     */
    protected float opacity = 1;
    /** Height of the current page in render units; lines below it belong to later pages. */
    protected float pageLimit = Float.MAX_VALUE;
    /**
     * Holds copies made in pushPadding, so later changes to a box's insets do not alter what is on
     * the stack.
     */
    private final Stack<Insets> paddings = new Stack<Insets>();
    private HtmlDocument document;

    public BaseRenderer(MELVATRO melvatro, OutputTarget target, float width, float height, Vector<StatusMessage> statusMessages) {
        super(melvatro, target, width, height, statusMessages);
    }

    // ---- calls of the render targets

    public void setAuthor(String author) {
        // A second call replaces the first author.
        documentOptions.put("author", author);
    }

    public void setProgress(ProgressMonitor progress) {
        this.progress = progress;
    }

    public void setDefaultFont(String defaultFont) {
        this.defaultFont = defaultFont;
    }

    /** The document's URL, with "a/../b" taken as "b" as in the links resolved against it, so they compare. */
    public void setSourceUrl(URL url) {
        try {
            // Normalizing turns a path such as "/docs/a/../b.html" into "/docs/b.html"; when the
            // URL cannot become a URI or back, it is kept as given.
            setBaseUrl(url == null ? null : url.toURI().normalize().toURL());
        } catch (URISyntaxException | MalformedURLException e) {
            setBaseUrl(url);
        }
    }

    /** Adds a description line to the document information. */
    public void addInfo(String info) {
        String old = documentOptions.get("subject");
        // Lines are joined with a newline: "A" then "B" give "A\nB".
        documentOptions.put("subject", old == null ? info : old + "\n" + info);
    }

    public void setKeywords(String keywords) {
        documentOptions.put("keywords", keywords);
    }

    /** Sets the colour of what is drawn next; null leaves it unchanged. */
    public void setColor(Color color) {
        if (color == null) return;
        this.color = color;
        // The hook gets the colour as an RgbColor built from its red, green and blue.
        setTextColor(new RgbColor(color.red, color.green, color.blue));
    }

    public void setRepeatPass(boolean repeatPass) {
        this.repeatPass = repeatPass;
    }

    public void setDeferred(boolean deferred) {
        // deferred is a field of RenderContext.
        this.deferred = deferred;
    }

    /** Ends the footer written since selectFooter, as endHeaderFooter does. */
    public void flushOverlay() {
        endHeaderFooter();
    }

    /**
     * RtfRenderTarget numbers its two passes over the root through setAvailableHeight: 1 measures,
     * 2 writes. Nothing is painted in the measuring pass.
     */
    @Override
    public void setAvailableHeight(float availableHeight) {
        super.setAvailableHeight(availableHeight);
        // Only the value 1 marks measuring; any other height means painting.
        measuring = availableHeight == 1;
    }

    public boolean isPainting() {
        return !measuring;
    }

    /** True when a line whose top is at y (page coordinates) lies on the current page. */
    public boolean isOnPage(float y) {
        // Half a unit of rounding is allowed at each edge: with pageLimit 800, y 799.4 and -0.4
        // lie on the page, 799.6 does not. With the default limit every y above -0.5 does.
        return y > -0.5f && y < pageLimit - 0.5f;
    }

    public void pushPadding(Insets insets) {
        // Only the four paddings are copied; borders are not kept.
        Insets padding = new Insets(insets.paddingLeft, insets.paddingTop, insets.paddingRight, insets.paddingBottom);
        paddings.push(padding);
    }

    public void popPadding() {
        // An extra pop with nothing pushed does nothing instead of throwing.
        if (!paddings.isEmpty()) paddings.pop();
    }

    // ---- RenderContext's calls, forwarded to the hooks

    @Override
    public float getBaseY() {
        return defaultOffset().getY();
    }

    @Override
    public Insets getCurrentPadding() {
        // With nothing pushed the padding is a fresh all-zero Insets.
        return paddings.isEmpty() ? new Insets(0, 0, 0, 0) : paddings.peek();
    }

    @Override
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        // Each setOpacity opens a group that endOpacity closes, so the two calls must come in
        // pairs.
        openGroup();
    }

    @Override
    public void endOpacity() {
        endGroup();
        opacity = 1;
    }

    @Override
    public void setTableBorder(TableBorder border) {
        // A border without a colour keeps the current colour; the stroke width is set either way.
        if (border.color != null) setColor(border.color);
        setStroke(new BasicStroke(border.width));
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // A line goes out as a two-point polyline.
        drawPolyline(new int[]{x1, x2}, new int[]{y1, y2}, 2);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fillShape(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void endRow() {
        // Table rows map onto the text line and text block hooks.
        endTextLine();
    }

    @Override
    public void startRow() {
        beginTextBlock();
    }

    @Override
    public void moveY(float y) {
        yOffset += y;
    }

    @Override
    public void moveX(float x) {
        // offsetX is a field of RenderContext; steps add up.
        offsetX += x;
    }

    @Override
    public void finishFlush() {
        onStart();
    }

    @Override
    public HtmlDocument getDocument() {
        return document;
    }

    @Override
    public void setDocument(HtmlDocument doc) {
        this.document = doc;
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fillRectangle(x, y, width, height);
    }

    @Override
    public void clip(Shape clip) {
        // A null clip clears clipping rather than clipping to nothing.
        if (clip == null) clearClip();
        else clipShape(clip);
    }

    @Override
    public void finishPage() {
        endPage();
    }

    @Override
    public void startBox() {
        startBlock();
    }

    @Override
    public void endBox() {
        endBlock();
    }

    @Override
    public void renderDocument(HtmlDocument doc) {
        // Only stores the document; nothing is drawn here.
        setDocument(doc);
    }

    @Override
    public void setFontStyle(boolean italic, boolean bold) {
        // The arguments come in as italic, bold and go to setTextStyle as bold, italic.
        setTextStyle(bold, italic);
    }

    @Override
    public Object getHint(RenderingHints.Key key) {
        return getRenderingHint(key);
    }

    @Override
    public void setHint(RenderingHints.Key key, Object hint) {
        setRenderingHint(key, hint);
    }

    @Override
    public void drawShape(Shape shape) {
        fillShape(shape);
    }

    @Override
    public void fillArea(int x, int y, int width, int height) {
        fillRectangle(x, y, width, height);
    }

    @Override
    public void fillRectFloat(float x, float y, float width, float height) {
        drawRectF(x, y, width, height);
    }

    @Override
    public void fillPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints, boolean closed) {
        drawPolygon(x, y, width, height, xPoints, yPoints, closed);
    }

    @Override
    public void fillShape(int x, int y, int width, int height, int startAngle, int arcAngle, int type, int[] xPoints, int[] yPoints, int pointCount, int mode, boolean closed) {
        drawArcShape(x, y, width, height, startAngle, arcAngle, type, xPoints, yPoints, pointCount, mode, closed);
    }

    @Override
    public void strokeRect(int x, int y, int width, int height) {
        drawRect(x, y, width, height);
    }

    @Override
    public void drawImage(ImageDrawable src, int x, int y, int width, int height) {
        drawPattern(new FillPattern(), x, y, width, height);
    }

    @Override
    public void drawImageScaled(ImageSource src, int sw, int sh, int x, int y, int width, int height, int fracs) {
        // The image is made from the source's location; sh and fracs are not passed on, and sw
        // goes as the source width with source origin 0, 0.
        drawImageRect(new CachedImage(src.location), x, y, width, height, 0, 0, sw);
    }

    @Override
    public void drawPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints) {
        fillPolygon(x, y, width, height, xPoints, yPoints);
    }

    @Override
    public void strokePolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints) {
        drawPoints(x, y, width, height, xPoints, yPoints);
    }

    @Override
    public void strokeRectFloat(float x, float y, float width, float height) {
        drawArc(x, y, width, height);
    }

    @Override
    public void setFont(FontInfo fontInfo) {
        font = fontInfo;
        // The hook gets a FontSpec at the current fontSize and style, so setTextStyle and
        // setFontSize must come before setFont to take part in it.
        setFont(fontSpec(fontInfo, fontSize, bold, italic));
    }

    /** The font as a flow format names it, at size render units. */
    public FontSpec fontSpec(FontInfo fontInfo, float size, boolean bold, boolean italic) {
        // the family without the face's style words (the style goes as bold and italic); the size
        // in points: render units times the page's usable width per render unit
        String family = fontInfo.getName().replaceAll("( (Bold|Italic|Oblique|Book|Regular))+$", "");
        // E.g. a page 612 wide with margins of 72 on each side leaves 468; over a base width of
        // 624 that is 0.75 points per unit, so 16 units give 12 points. Without a page size or
        // margins, or with a base width of 0 or less, the factor is 0.75.
        float points = pageSize == null || pageMargins == null || getBaseWidth() <= 0 ? 0.75f
                : (pageSize.width - pageMargins.left - pageMargins.right) / getBaseWidth();
        return new FontSpec(family, size * points, bold, italic);
    }

    @Override
    public void setTextStyle(boolean bold, boolean italic) {
        // The style is kept for later FontSpecs and also handed to the setTextFlags hook.
        this.bold = bold;
        this.italic = italic;
        setTextFlags(bold, italic);
    }

    /** A table row: a flow format writes its cells (RtfRenderer: an RTF table row, no border). */
    @Override
    public void onTableCell(com.melvatro.rtf.RtfCell[] cells, HtmlDocument owner, boolean keepTogether, boolean allowRowSplit, boolean pageBreakBeforeRow, String firstCell, float rowWidth, float rowHeight, String cssClass, String part) {
        // The owner is not passed on, and drawCells gets null for its colour.
        drawCells(cells, null, keepTogether, allowRowSplit, pageBreakBeforeRow, firstCell, rowWidth, rowHeight, cssClass, part);
    }

    @Override
    public void drawStringAt(String s, float x, float y) {
        drawStringF(s, x, y);
    }

    @Override
    public void drawLinkedImage(ImageSource src, int x, int y, int width, int height, int border, String alt, String title, String source, String format, boolean inline) {
        try {
            // A forced termination is not thrown on; the thread's interrupt flag is set instead,
            // where later interruption checks can see it.
            drawImage(new CachedImage(src.location), x, y, width, height, border, alt, title, source, format, inline);
        } catch (ForcedTerminationException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void drawControl(int type, String baseline, String align, RenderControl control) {
        // The control is not passed on: addLink gets type, baseline and align in order and a new
        // LinkTarget.
        addLink(type, baseline, align, new LinkTarget());
    }

    @Override
    public void drawBookmark(float y, String name) {
        addBookmark(y, name);
    }

    @Override
    public void drawBlock(LayoutBox box, String name) {
        // The layout box is not passed on; anchors, links and fields all get a new Region.
        addAnchor(new Region(), name);
    }

    @Override
    public void drawLink(LayoutBox box, String href, URL url, String title) {
        addHyperlink(new Region(), href, url, title);
    }

    @Override
    public void drawAnchor(String name, String value) {
        addMetadata(name, value);
    }

    @Override
    public void drawBackground(LayoutBox box, CacheItem cacheItem, String name, String value) throws ForcedTerminationException {
        // The cache item is not passed on; addField gets a new CacheEntry.
        addField(new Region(), new CacheEntry(), name, value);
    }

    @Override
    public String buildPageSpec(float x, float y, PageSize pageSize, float left, float top, float right, float bottom, boolean first, boolean last) {
        // By default getPageLabel gives the page number as text.
        return getPageLabel(x, y, pageSize, left, top, right, bottom, first, last);
    }

    @Override
    public void flushText() {
        endHeaderFooter();
    }

    @Override
    public void setHyperlink(String text, boolean header, String style) {
        // The text, header flag and style go in order to addTableRow.
        addTableRow(text, header, style);
    }

    @Override
    public void drawTextRuns(int index, LayoutBox box, String id, String style, boolean header, List<TextRun> textList, boolean border, boolean collapse, int rows, int cols, String caption, float width, String align, String valign, String background, String cssClass) {
        // The text runs are not passed on; addTable gets an empty column list.
        addTable(index, new Region(), id, style, header, new ArrayList<TableColumn>(), border, collapse, rows, cols, caption, width, align, valign, background, cssClass);
    }

    /** A forced page break before a block: a flow format writes its page break. */
    @Override
    public void onBreakBox(boolean start, int x, int y, String title, float height, float delta, String prepend, String text) {
        // Arguments go to drawBox by position: x as width, y as height, title as style, height and
        // delta as left and right, prepend and text as align and direction.
        drawBox(start, x, y, title, height, delta, prepend, text);
    }

    @Override
    public void flushLine() {
        endTextLine();
    }

    /**
     * Line height is not kept here.
     */
    @Override
    public void setLineHeight(float height) {
    }

    // ---- primitive hooks (RtfRenderer and PdfRenderer override the ones their format has)

    public void beginPage(int pageNumber, PageSize size, RenderContext context, float pageScale, int pageWidth, int pageHeight, float left, float top, float right) {
    }

    public void selectHeader(boolean left) {
    }

    /**
     * flushText and flushOverlay both end up here.
     */
    public void endHeaderFooter() {
    }

    public void selectFooter(boolean left) {
    }

    public boolean supportsRtf() {
        // TableBox reads this to choose between painting cells and sending rows of cell text.
        return false;
    }

    public void endPage() {
    }

    public void setScale(float factor) {
        // applyScale goes through setScale, so a format overriding setScale gets both calls.
        scale = factor;
    }

    public void applyScale(float factor) {
        setScale(factor);
    }

    public void endColumn() {
    }

    public boolean isBlocked() {
        // By default no drawing is blocked.
        return false;
    }

    public void drawPattern(FillPattern pattern, int x, int y, int width, int height) {
    }

    public void drawImageRect(CachedImage image, int x, int y, int width, int height, int sourceX, int sourceY, int sourceWidth) {
    }

    public RgbColor getTextColor() {
        // Built from the colour field, which setColor keeps; a value given to setTextColor is not
        // read back here.
        return new RgbColor(color.red, color.green, color.blue);
    }

    public void setTextColor(RgbColor value) {
    }

    public void clipRect(int x, int y, int width, int height) {
    }

    public void clipShape(Shape shape) {
    }

    public void clearClip() {
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        return null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
    }

    public void translate(RgbColor value) {
    }

    public void endPath() {
    }

    public void fillRectangle(int x, int y, int width, int height) {
        // fillRect, fillArea and fillRectangle all end in drawRectF by default, so a format that
        // overrides only drawRectF gets them all.
        drawRectF(x, y, width, height);
    }

    public void fillShape(Shape shape) {
    }

    public void drawEllipse(int x, int y, int width, int height) {
    }

    public void drawArc(float x, float y, float width, float height) {
    }

    public void drawPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints, boolean closed) {
        // The point count is the shorter array's length, so unequal arrays are not read past their
        // end; the box arguments are not used.
        fillShape(new Polygon(xPoints, yPoints, Math.min(xPoints.length, yPoints.length)));
    }

    public void fillPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints) {
        fillShape(new Polygon(xPoints, yPoints, Math.min(xPoints.length, yPoints.length)));
    }

    public void drawPoints(int x, int y, int width, int height, int[] xPoints, int[] yPoints) {
        // Same shorter-length point count, drawn as a polyline.
        drawPolyline(xPoints, yPoints, Math.min(xPoints.length, yPoints.length));
    }

    public void drawArcShape(int x, int y, int width, int height, int startAngle, int arcAngle, int type, int[] xPoints, int[] yPoints, int pointCount, int mode, boolean closed) {
    }

    public void drawRectF(float x, float y, float width, float height) {
    }

    public void setFont(FontSpec font) {
    }

    public void setTextDirection(boolean rightToLeft, boolean paragraph) {
    }

    public void openGroup() {
    }

    public void endGroup() {
    }

    public void drawStringF(String text, float x, float y) {
    }

    public void drawImage(CachedImage image, int x, int y, int width, int height, int border, String alt, String title, String source, String format, boolean inline) throws ForcedTerminationException {
    }

    public void addLink(int index, String name, String href, LinkTarget target) {
    }

    public void addBookmark(float position, String title) {
    }

    public void addAnchor(Region region, String name) {
    }

    public void addHyperlink(Region region, String href, URL base, String title) {
    }

    public void addMetadata(String name, String value) {
        // Values land in documentOptions beside author, subject and keywords; a repeated name
        // replaces its value.
        documentOptions.put(name, value);
    }

    public void addField(Region region, CacheEntry entry, String name, String value) {
    }

    public void beginAnnotation() {
    }

    public void clearRect() {
    }

    public void addTable(int index, Region region, String id, String style, boolean header, List<TableColumn> columns, boolean border, boolean collapse, int rows, int cols, String caption, float width, String align, String valign, String background, String cssClass) {
    }

    public void addTableRow(String id, boolean header, String style) {
    }

    public String getPageLabel(float x, float y, PageSize size, float left, float top, float right, float bottom, boolean first, boolean last) {
        // The page number as text, whatever the position and margins.
        return String.valueOf(getPageNumber());
    }

    public void closeTable() {
    }

    public void setTextFlags(boolean bold, boolean italic) {
    }

    public void setPageBox(int x, int y, int width, int height) {
    }

    public void drawTextBox(RgbColor color, boolean filled, float borderWidth, float padding, int x, int y, int width, int height, String style, String align, String direction) {
    }

    public void drawCells(com.melvatro.rtf.RtfCell[] cells, RgbColor color, boolean first, boolean second, boolean third, String style, float width, float height, String align, String direction) {
    }

    public void addParagraph(TextFlow.Paragraph paragraph, boolean first, float indent, String align, float marginTop, float marginBottom, String style, String direction) {
    }

    public void setDisplay(boolean display) {
    }

    public void beginTextBlock() {
    }

    public void endTextBlock() {
    }

    public void drawTextLine(boolean first, int x, int y, int width, int height, float baseline, RgbColor color, String align, float top, float bottom, String style, String direction, boolean last) {
    }

    public void endTextLine() {
    }

    public void closeWriter() {
    }

    public void setInList(boolean inList) {
    }

    public void endList() {
    }

    public void setHidden(boolean hidden, String style, float width, float height, String align, String direction) {
    }

    public void endWriter() {
    }

    public void endSpan() {
    }

    public void drawBox(boolean first, int width, int height, String style, float left, float right, String align, String direction) {
    }

    public void beginListItem(int level, boolean ordered, String type, int start, String style, float left, float right, String align, String direction) {
    }

    public void drawQuote(BlockModel.Item item, boolean first) {
    }

    public void drawTab(String text, boolean first, String style, float left, float right, int index, String align, String direction) {
    }

    public void setIndent(boolean indent, int level) {
    }

    public void setFontName(String fontName) {
    }

    public void setLanguage(String language) {
    }

    public void setFontSize(int fontSize) {
        // The whole-number size is stored for the next setFont(FontInfo).
        this.fontSize = fontSize;
    }

    public void setColorIndex(int colorIndex) {
    }

    public void drawLabel(BlockModel.Item item) {
    }

    public void writeText(String text) {
    }

    public void restartWriter() {
    }

    public void writePar() {
    }

    public void endBlock() {
    }

    public void startBlock() {
    }

    public void setBackgroundColor(RgbColor value) {
    }

    public RgbColor getBackgroundColor() {
        // By default the background colour reported is the text colour.
        return getTextColor();
    }

    public void setUnderlineColor(RgbColor value) {
    }

    public void setSpacing(int spacing) {
    }

    public void drawCell(int row, int column, BlockModel.Item item) {
    }
}
