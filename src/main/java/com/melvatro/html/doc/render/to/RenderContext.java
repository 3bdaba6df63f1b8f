/*
 * Defines the abstract base for render targets. Subclasses supply the drawing, text, link and page
 * operations, and they override whichever no-op layout event hooks they need. The current drawing
 * position is cached in currentPosition and built lazily from baseOffset plus the stacked offsets.
 * Page-break entries turn that position into a page number. Two save-and-restore pairs,
 * flush/onStart and onPageEnd/onClose, store the widths in spare fields, reflow the content
 * through the target and later put the widths back. It also keeps a set of anchor names and tests
 * links against the base URL, and it nests two helpers: TextRun for table text and ClipState for
 * restoring Graphics2D state.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.fonts.FontInfo;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.HtmlBlocks.HtmlQuote;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.html.doc.util.Point;
import com.melvatro.html.doc.util.TagBox;
import com.melvatro.rtf.RtfCell;
import com.melvatro.util.Layout;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Abstract render target with drawing primitives and layout event hooks.
 */
public abstract class RenderContext extends RenderTarget {
    /**
     * Cache for suppressTrailingBlankPages: -1 means the property has not been read yet, 1 means the
     * method returns true and 0 means it returns false.
     */
    protected int suppressTrailingBlank = -1;

    /**
     * KIND_1 is the kind RenderResult gives itself when it is built from a context without an
     * explicit kind; the values 11 and 13 are not declared.
     */
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_12 = 12;
    public static final int KIND_14 = 14;

    /**
     * The descriptive fields below are only stored through their setters in this class; the
     * drawing logic here does not read them.
     */
    protected int orderIndex;
    public String tag;
    public String caption;
    public String name;
    public String cssClass;
    /**
     * Stored by reference as passed to setAttributeMap.
     */
    protected HashMap<String, String> attributeMap;
    /**
     * Reported by isBreakable; stays false until setBreakable is called.
     */
    protected boolean breakable;
    /**
     * Both constructors start the context enabled.
     */
    protected boolean enabled;

    public PageSize pageSize;
    public PageMargins margins;
    public int pageY;
    protected float baseline;
    /**
     * The second constructor sets this to -1; the first leaves it at 0.
     */
    public float fixedHeight;

    public HashSet<Float> breakOffsets;

    /**
     * Holds saved ClipState snapshots; each one can reapply its transform, clip and paint to a
     * Graphics2D.
     */
    protected Stack<ClipState> clipStack = new Stack<ClipState>();

    /**
     * The caller's vector is kept as is, so messages added here are visible to whoever supplied
     * it.
     */
    public Vector<StatusMessage> statusMessages;
    private URL baseUrl;
    /**
     * Null until the first non-empty name is added; hasAnchorName treats null as holding no names.
     */
    protected HashSet<String> anchorNames;
    public String anchor;
    /**
     * flush sets flushing and clears deferred, and onStart reverses both.
     */
    protected boolean flushing;
    protected boolean deferred;
    /**
     * Non-zero while flush has saved the base width and onStart has not yet restored it.
     */
    protected float savedBaseWidth;

    /**
     * Sets neither baseOffset nor fixedHeight, unlike the constructor that takes a page index.
     */
    public RenderContext(MELVATRO melvatro, OutputTarget layout, float baseWidth, float pageHeight, Vector<StatusMessage> statusMessages) {
        super(melvatro, layout, baseWidth, pageHeight);
        this.statusMessages = statusMessages;
        enabled = true;
        // The page height is truncated to int, so 36.7 gives a pageY of 36.
        pageY = (int) pageHeight;
    }

    public RenderContext(MELVATRO melvatro, OutputTarget layout, float baseWidth, float pageHeight, int pageIndex, int baseOffset, Vector<StatusMessage> statusMessages) {
        super(melvatro, layout, baseWidth, pageHeight, pageIndex);
        this.baseOffset = baseOffset;
        this.statusMessages = statusMessages;
        fixedHeight = -1;
        enabled = true;
        pageY = (int) pageHeight;
    }

    /**
     * Subclasses that can be split override this; the base answer is no.
     */
    public boolean canSplit() {
        return false;
    }

    public void setHelper(Layout helper) {
        this.helper = helper;
    }

    /**
     * Only baseOffset and offsetX are taken from the arguments. availableWidth is reset to
     * offsetX, clearing currentPosition makes the next position read rebuild it, and renderMode
     * counts each call.
     */
    public void beginPage(int baseWidth, PageSize pageSize, OutputTarget layout, float topMargin, int baseOffset, int offsetX, float bottomMargin, float availableHeight, float bottomY) {
        this.baseOffset = baseOffset;
        this.offsetX = offsetX;
        availableWidth = offsetX;
        currentPosition = null;
        renderMode++;
    }

    /**
     * Has the same effect as beginPage.
     */
    public void restartPage(int baseWidth, PageSize pageSize, OutputTarget layout, float topMargin, int baseOffset, int offsetX, float bottomMargin, float availableHeight, float bottomY) {
        this.baseOffset = baseOffset;
        this.offsetX = offsetX;
        availableWidth = offsetX;
        currentPosition = null;
        renderMode++;
    }

    public void onKeepTogether(boolean start) {
    }

    public void onLineEnd() {
    }

    public void onFlush(boolean finish) {
    }

    public void onBlockEnd() {
    }

    public abstract void endRow();

    public abstract void startRow();

    public abstract void moveY(float y);

    public abstract void moveX(float x);

    public abstract void finishFlush();

    /**
     * True when the position lies above the origin; with no current position and a baseOffset of
     * 10, the descent is -10, so the answer is true.
     */
    public boolean hasNegativeDescent() {
        return this.getNegativeDescent() < 0;
    }

    /**
     * @return descent y + base offset for this context
     */
    public float getDescentWithOffset() {
        return getNegativeDescent() + baseOffset;
    }

    /**
     * @return y of the current position + base offset for this context
     */
    public float getBottomWithOffset() {
        // The built position is cached, so later calls reuse it until clearPositionIfUnlocked or a
        // page start clears it.
        if (currentPosition == null) {
            currentPosition = buildPosition();
        }
        return currentPosition.getY() + baseOffset;
    }

    public float getBaseOffset() {
        return baseOffset;
    }

    /**
     * Returns the 1-based index of the first break entry whose position lies below the current
     * descent plus offset. With entries at 100, 200 and 300, a value of 150 gives 2. A value of
     * 350 matches none and falls through to entries.size(), which is 3; a non-null empty list
     * gives 0.
     */
    public int getPageNumber() {
        if (entries == null) {
            return 1;
        }
        float v = getDescentWithOffset();
        for (int i = 0; i < entries.size(); i++) {
            if (v < entries.get(i).getPosition()) {
                return i + 1;
            }
        }
        return entries.size();
    }

    @Override
    public Point defaultOffset() {
        // With no cached position this hands back a fresh origin offset each time without caching
        // it, unlike getBottomWithOffset.
        return currentPosition == null ? new Offset(0, -baseOffset) : currentPosition;
    }

    @Override
    public float getNegativeDescent() {
        // A finished context reports 0. Without a position it reports -baseOffset, otherwise the
        // cached y.
        return isFinished() ? 0 : currentPosition == null ? (-baseOffset) : currentPosition.getY();
    }

    @Override
    public void clearPositionIfUnlocked() {
        // The position is rebuilt at once, so currentPosition is non-null afterwards; a finished
        // context keeps its position untouched.
        if (!isFinished()) {
            currentPosition = null;
            getBottomWithOffset();
        }
    }

    /**
     * Starts at the origin shifted up by baseOffset and adds each stacked offset in stack order.
     */
    private Offset buildPosition() {
        Offset q = new Offset(0, -baseOffset);
        for (int i = 0; i < positionStack.size(); i++) {
            q.add(positionStack.get(i));
        }
        return q;
    }

    /**
     * Compares baseOffset with the second-to-last break entry. With entries at 0, 400 and 800 and
     * a baseOffset of 500, the result is true. With fewer than two entries it is always true.
     */
    public boolean isAfterPreviousBreak() {
        if (entries != null && entries.size() >= 2) {
            float lastBreak = entries.get(entries.size() - 2).getPosition();
            return getBaseOffset() >= lastBreak;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", (" + defaultOffset() + ")";
    }

    @Override
    public boolean isBreakable() {
        return breakable;
    }

    public void setBreakable(boolean breakable) {
        this.breakable = breakable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract HtmlDocument getDocument();

    public abstract void setDocument(HtmlDocument doc);

    public abstract void fillRect(int x, int y,
                                  int width,
                                  int height);

    public abstract void clip(Shape clip);

    public abstract void finishPage();

    public abstract void startBox();

    public abstract void endBox();

    /**
     * The base context keeps no transform; setTransform is likewise a no-op until overridden.
     */
    public AffineTransform getTransform() {
        return null;
    }

    public void setTransform(AffineTransform transform) {
    }

    public abstract void renderDocument(HtmlDocument doc);

    public abstract void setStroke(Stroke stroke);

    public float getBaseline() {
        return baseline;
    }

    public abstract void setFontStyle(boolean italic, boolean bold);

    public abstract Object getHint(RenderingHints.Key key);

    public abstract void setHint(RenderingHints.Key key, Object hint);

    public abstract void drawRect(int x, int y, int width, int height);

    public abstract void drawShape(Shape shape);

    public abstract void fillArea(int x,
                                  int y,
                                  int width,
                                  int height);

    public abstract void fillRectFloat(float x, float y, float width, float height);

    public abstract void fillPolygon(int x,
                                     int y,
                                     int width,
                                     int height,
                                     int[] xPoints,
                                     int[] yPoints,
                                     boolean closed);

    public abstract void fillShape(int x,
                                   int y,
                                   int width,
                                   int height,
                                   int startAngle,
                                   int arcAngle,
                                   int type,
                                   int[] xPoints,
                                   int[] yPoints,
                                   int pointCount,
                                   int mode,
                                   boolean closed);

    public abstract void strokeRect(int x, int y, int width, int height);

    public abstract void drawImage(ImageDrawable src,
                                   int x,
                                   int y,
                                   int width, int height);

    public abstract void drawImageScaled(ImageSource src, int sw, int sh,
                                         int x,
                                         int y,
                                         int width, int height, int fracs);

    public abstract void drawPolyline(int[] xPoints,
                                      int[] yPoints,
                                      int pointCount);

    public abstract void drawPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints);

    public abstract void strokePolygon(int x,
                                       int y,
                                       int width,
                                       int height,
                                       int[] xPoints,
                                       int[] yPoints);

    public abstract void strokeRectFloat(float x, float y, float width, float height);

    public abstract void setFont(FontInfo fontInfo);

    public abstract void drawString(String text, int x, int y);

    public abstract void setTextStyle(boolean bold, boolean italic);

    public abstract void drawStringAt(String s, float x, float y);

    public void onText(String text) {
    }

    public abstract void drawLinkedImage(ImageSource src, int x, int y, int width, int height, int border, String alt, String title, String source, String format, boolean inline);

    public abstract void drawControl(int type, String baseline, String align, com.melvatro.html.doc.render.RenderControl control);

    public abstract void drawBookmark(float y, String name);

    public abstract void drawBlock(LayoutBox box, String name);

    public abstract void drawLink(LayoutBox box, String href, URL url, String title);

    public abstract void drawAnchor(String name, String value);

    public abstract void drawBackground(LayoutBox box, CacheItem cacheItem, String name, String value) throws ForcedTerminationException;

    public abstract String buildPageSpec(float x, float y, PageSize pageSize, float left, float top, float right, float bottom, boolean first, boolean last);

    public abstract void flushText();

    public abstract void setHyperlink(String text, boolean header, String style);

    public abstract void drawTextRuns(int index, LayoutBox box, String id, String style, boolean header, List<TextRun> textList, boolean border, boolean collapse, int rows, int cols, String caption, float width, String align, String valign, String background, String cssClass);

    public abstract void setLineHeight(float height);

    public abstract void flushLine();

    public abstract float getBaseY();

    public abstract com.melvatro.html.doc.util.Insets getCurrentPadding();

    public abstract void setOpacity(float opacity);

    public abstract void endOpacity();

    public abstract void setTableBorder(com.melvatro.html.doc.TableBorder border);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawPolygon(int[] xPoints, int[] yPoints, int nPoints);

    /**
     * Null and empty names are ignored. One leading '#' is stripped, so "#top" and "top" are
     * stored as the same key.
     */
    public void addAnchorName(String rawName) {
        if (rawName == null || rawName.length() == 0) return;
        if (anchorNames == null) {
            anchorNames = new HashSet<String>();
        }
        String anchorName = rawName;
        if (anchorName.startsWith("#")) {
            anchorName = anchorName.substring(1);
        }
        anchorNames.add(anchorName);
    }

    public boolean acceptsTag(String tag) {
        return true;
    }

    public void onTagStart(String tag) {
    }

    /**
     * href must be non-null; a blank href, or no stored names, gives false, and otherwise the
     * match is exact on the string as passed.
     */
    public boolean hasAnchorName(String href) {
        if (anchorNames == null || "".equals(href.trim())) return false;
        return anchorNames.contains(href);
    }

    public boolean isFloating() {
        return false;
    }

    public boolean isStacked() {
        return false;
    }

    public void setTag(String tagName) {
        this.tag = tagName;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAttributeMap(HashMap<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Holds display text and raw text for a table cell run. When no raw text is given, the raw
     * text follows the display text through later appends.
     */
    public static class TextRun {
        private String text;
        private String rawText;
        private boolean spaced;
        private boolean rawIsText;

        /**
         * A null text becomes "", while a null rawText sets rawIsText so that append keeps the raw
         * text in step.
         */
        public TextRun(String text, String rawText, boolean spaced) {
            this.text = text;
            this.rawText = rawText;
            this.spaced = spaced;
            if (text == null) this.text = "";
            if (rawText == null) {
                rawIsText = true;
                this.rawText = text;
            }
        }

        /**
         * Runs are joined with a single space, so "a" followed by "b" gives "a b". The null branch
         * is reached only after setText(null).
         */
        public void append(String textRun) {
            if (text == null) {
                text = textRun;
            } else {
                text = text + " " + textRun;
            }
            // The raw text is updated only when it was derived from the display text in the first
            // place.
            if (rawIsText) {
                rawText = text;
            }
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getRawText() {
            return rawText;
        }

        public void setRawText(String rawText) {
            this.rawText = rawText;
        }

        public boolean isSpaced() {
            return spaced;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @Override
    public void flush() throws IOException {
        flushing = true;
        deferred = false;
        // Once widths are saved, a second flush before onStart returns here, so the first saved
        // values are not overwritten.
        if (savedBaseWidth != 0 || leftMargin != 0) {
            return;
        }
        // save the widths, then reflow the content into the remaining width
        int size = size();
        // leftMargin is borrowed to hold availableWidth until onStart restores it.
        savedBaseWidth = baseWidth;
        leftMargin = availableWidth;
        // The reflow starts at the current y plus the descent, truncated to int for the target.
        float topY = defaultOffset().getY() + getNegativeDescent();
        // Without a target nothing is reflowed and the shift is 0; otherwise the target's returned
        // shift narrows the base width.
        int maxShift = target == null ? 0 : target.reflow(this, nextEntryPosition((int) topY), size, (int) topY, 0, (int) availableWidth);
        setBaseWidth(availableWidth - maxShift);
        // This is derived from the base width just set, minus availableHeight.
        availableWidth = baseWidth - availableHeight;
    }

    @Override
    public void onStart() {
        flushing = false;
        deferred = true;
        // The widths are restored only when both saved values are positive, and both are then
        // zeroed so flush can save again.
        if (savedBaseWidth > 0 && leftMargin > 0) {
            setBaseWidth(savedBaseWidth);
            availableWidth = leftMargin;
            savedBaseWidth = 0;
            leftMargin = 0;
        }
    }

    @Override
    public void onPageEnd(int width) throws IOException {
        // topMargin and bottomMargin serve as the save slots here, and non-zero values mean a save
        // is already pending.
        if ((topMargin != 0) || bottomMargin != 0) {
            return;
        }
        // save the widths, then reflow the content scaled to the given width
        int size = size();
        // The ratio is taken before baseWidth changes. With baseWidth 600 and width 300, ratio is
        // 2, so an availableWidth of 500 becomes 250 minus availableHeight.
        float ratio = baseWidth / width;
        topMargin = baseWidth;
        bottomMargin = availableWidth;
        float topY = defaultOffset().getY() + getNegativeDescent();
        int maxShift = target == null ? 0 : target.reflow(this, nextEntryPosition((int) topY), size, (int) topY, 0, (int) availableWidth);
        // The new base width is the requested width less the target's shift; the ratio above
        // scales availableWidth to match.
        setBaseWidth(width - maxShift);
        availableWidth = (availableWidth / ratio) - availableHeight;
    }

    @Override
    public void onClose() {
        // Undoes onPageEnd only when both saved values are positive, then clears them for the next
        // save.
        if (topMargin > 0 && bottomMargin > 0) {
            setBaseWidth(topMargin);
            availableWidth = bottomMargin;
            topMargin = 0;
            bottomMargin = 0;
        }
    }

    public void onInlineStart(String style, float indent, float height, String f, String value) {
    }

    public void onBlockStart() {
    }

    public void onBorder(int x, int y, int height, int width) {
    }

    public void onEmbed(HtmlDocument doc, boolean bullet, float height, float leftIndent, int leftWidth, int rightIndent, int rightWidth, int align, String s, String s1, String s2) {
    }

    public void onStructStart(StructType struc, String type, float delta, float _offset, String text, String id) {
    }

    public void onTableCell(RtfCell[] cells, HtmlDocument owner, boolean keepTogether, boolean allowRowSplit, boolean pageBreakBeforeRow, String firstCell, float rowWidth, float rowHeight, String cssClass, String part) {
    }

    public void onStructEnd(StructType type, boolean flush, float offset, String content, float availWidth, float height, String basicStyle, String prependString) {
    }

    public void onWrap(boolean wrap) {
    }

    public void onFrame() {
    }

    public void onLineBreak() {
    }


    public void onSpace() {
    }

    public void onBorderBox(boolean b, int aSpace, int bIndent, int cStyle, int width, float indent, HtmlDocument context, String text, float y, float y2, String f, String rbox_rbox_prepend, boolean b2) {
    }

    public void onRule() {
    }

    /**
     * The base context declines every link.
     */
    public boolean shouldLink(String link, float linkWidth,
                              float linkHeight,
                              String linkArr,
                              String type) {
        return false;
    }

    public void onHidden(boolean hidden) {
    }

    public void onPageBegin() {
    }

    public void onPageDone() {
    }

    public void onReset() {
    }

    public void onVisible(boolean visible) {
    }

    public void onEmpty() {
    }

    public void onHeading(boolean start, String type, float height, float delta, String content, String s5) {
    }

    public void onBlank() {
    }

    public void onBlankEnd() {
    }

    public void onBreakBox(boolean start, int x, int y, String title, float height, float delta, String prepend, String text) {
    }

    public void onCell(int type, boolean bold, String s, int value, String align, float width, float delta, String fixedWidth, String val) {
    }

    public void onQuote(HtmlQuote quote, boolean start) {
    }

    public void onRowEnd() {
    }

    public void onTextRun(String baseline, float height, float fontSize, int arrayMax, String align, String valign) {
    }

    public void onDepth(int depth) {
    }

    public void onFontRun(String align2, boolean bold, String align, float max, float sum, int min, String style, String align1) {
    }

    public void onMarker(boolean blank, int depth) {
    }

    public void onSource(String value) {
    }

    public void onAltText(String value) {
    }

    public void onIndent(int indent) {
    }

    public void onSpacing(int spacing) {
    }

    public void onQuoteEnd(HtmlQuote quote) {
    }

    public void onTextBlock(String s) {
    }

    public void onClassStart() {
    }

    public void onDivider() {
    }

    public void onListItem() {
    }

    public void onListEnd() {
    }

    public void onDocumentStart(HtmlDocument document) {
    }

    /**
     * The base context holds no context document; its setter is a no-op.
     */
    public HtmlDocument getContextDocument() {
        return null;
    }

    public void setContextDocument(HtmlDocument document) {
    }

    public void onColumn(int columnWidth) {
    }

    public void onQuoteStart(int i, int bSize, HtmlQuote htmlQuote) {

    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Snapshot of a Graphics2D transform, clip and paint. A null field leaves that property
     * unchanged on restore.
     */
    public static class ClipState {
        Shape clip;
        AffineTransform transform;
        Paint paint;

        public ClipState(Shape clip, AffineTransform transform, Paint paint) {
            this.clip = clip;
            this.transform = transform;
            this.paint = paint;
        }

        public void restore(Graphics2D g) {
            // The transform is set before the clip because Graphics2D interprets a clip shape in
            // the current user space.
            if (transform != null) {
                g.setTransform(transform);
            }
            if (clip != null) {
                g.setClip(clip);
            }
            if (paint != null) {
                g.setPaint(paint);
            }
        }
    }

    public void onCustomTag(TagBox boxTags, CustomTag customTag, float myLeft, float myRight) {
    }

    /**
     * A link that starts with '#' is same-document. Otherwise the part before the first '#' must
     * be a case-insensitive suffix of the base URL, so "Page.html#intro" matches a base ending in
     * "page.html". A link without '#' gives false, and baseUrl must be set when '#' comes after
     * the start.
     */
    public boolean isSameDocumentLink(String href) {
        int hashIndex = href.indexOf('#');
        if (hashIndex == 0) return true;
        if (hashIndex > 0) {
            String[] parts = href.split("#", 2);
            if (baseUrl.toString().toLowerCase().endsWith(parts[0].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trailing blank pages are suppressed unless the property
     * "melvatro.keep.trailing.blank.pages" is set to "true".
     *
     * @param documentContext - context to read the property from
     * @return true if trailing blank pages are to be suppressed
     */
    public boolean suppressTrailingBlankPages(DocumentContext documentContext) {
        // The property is read only on the first call and cached, so later calls ignore their
        // documentContext. A missing property is not "true", so pages are suppressed.
        if (suppressTrailingBlank<0){
            if (!"true".equalsIgnoreCase(documentContext.getConfigProperty("melvatro.keep.trailing.blank.pages"))){
                suppressTrailingBlank = 1;
            }else{
                suppressTrailingBlank = 0;
            }
        }
        return suppressTrailingBlank > 0;
    }
}
