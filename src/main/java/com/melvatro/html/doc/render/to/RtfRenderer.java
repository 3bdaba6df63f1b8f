/*
 * Turns renderer calls into RTF output by passing them to one RtfWriter, which the constructor
 * builds from the page size, margins and first font size. Text, fonts, colours, clipping, group
 * braces, images, paragraphs, lists, cells and blocks reach the writer. Many shape-drawing calls,
 * along with link, bookmark, table and metadata calls, have no effect here. The disabled flag
 * guards text, font, colour, clip, direction, group and image calls. Structural calls such as
 * addParagraph, beginListItem, startBlock and drawCells reach the writer whether or not it is set.
 * The fields kept here are the writer itself, the last text colour and whether the document
 * direction has been fixed.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.FileCache;
import com.melvatro.html.doc.BlockModel;
import com.melvatro.html.doc.render.LinkTarget;
import com.melvatro.html.doc.render.TableColumn;
import com.melvatro.html.doc.util.Region;
import com.melvatro.util.Settings;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Builds on BaseRenderer, whose fields used here include yOffset, height, initialHeight,
 * instanceCount, pageSize, pageMargins, bodyHeight, scale, fontSizes, lineWidth and the document
 * and output options.
 */
public class RtfRenderer extends BaseRenderer {

    /**
     * Read only by setTextFlags, which compares them, together with lastWidth, against the
     * incoming flags and the inherited lineWidth.
     */
    private boolean lastItalic;
    private boolean lastBold;
    private float lastWidth;
    /**
     * Starts false. The first setTextDirection call while enabled sets it and copies that call's
     * direction into writer.rightToLeft, so later calls cannot change the document direction.
     */
    private boolean directionSet;
    /**
     * Stays null until setTextColor receives a non-null colour while rendering is enabled.
     */
    private com.melvatro.html.doc.RgbColor textColor;
    /**
     * Set once by the constructor and never changed, so a renderer is either guarded for its whole
     * life or not at all.
     */
    private boolean disabled;
    public String format;
    /**
     * Every call that produces output goes through this writer, so the constructor must have run
     * before any other method.
     */
    private com.melvatro.rtf.RtfWriter writer;

    /**
     * Takes the stream, page geometry and image options that go to the writer; width and height go
     * to the base class as the drawing area.
     */
    public RtfRenderer(
            MELVATRO melvatro,
            OutputTarget target,
            OutputStream out,
            float width,
            float height,
            PageSize pageSize,
            PageMargins margins,
            String format,
            boolean disabled,
            Vector<StatusMessage> statusMessages,
            Settings.SettingsValues settings,
            boolean wmf,
            FileCache fileCache
    ) {
        super(melvatro, target, width, height, statusMessages);
        this.format = format;
        this.disabled = disabled;
        // Output starts at the top, and both the current height and initialHeight take the height
        // given.
        this.yOffset = 0.0F;
        this.height = this.initialHeight = height;
        // Counts this renderer in the inherited instanceCount.
        ++this.instanceCount;
        boolean landscape = false;
        this.pageSize = pageSize;
        this.pageMargins = margins;
        // Usable page height in scaled units, minus 50. For example, a height of 842, top and
        // bottom margins of 72 and a scale of 1 give (842 - 72 - 72) / 1 - 50 = 648.
        this.bodyHeight = (this.pageSize.height - this.pageMargins.top - this.pageMargins.bottom) / this.scale - 50.0F;
        if (this.writer == null) {
            // The default font size is the first entry of fontSizes. Landscape is passed as false.
            // The sixth argument is true when settings is null or reports itself not enabled.
            this.writer = new com.melvatro.rtf.RtfWriter(
                    out,
                    this.fontSizes.get(0).intValue(),
                    this.pageSize,
                    this.pageMargins,
                    landscape,
                    settings == null || !settings.isEnabled(),
                    wmf,
                    fileCache
            );
        } else {
            this.writer.restart();
        }

        // The inherited document and output options are handed over right after creation, so every
        // later write sees them.
        this.writer.setDocumentOptions(this.documentOptions);
        this.writer.setOutputOptions(this.outputOptions);
    }

    public void setCompactMode(boolean compactMode) {
        // Sets the writer's field directly, so it affects only output written after the call.
        this.writer.compactMode = compactMode;
    }

    @Override
    public void beginPage(int pageNumber, PageSize size, RenderContext context, float pageScale, int pageWidth, int pageHeight, float left, float top, float right) {
    }

    @Override
    public void selectHeader(boolean left) {
        // Header and footer selection and endHeaderFooter are forwarded even when rendering is
        // disabled.
        this.writer.selectHeader(left);
    }

    @Override
    public void endHeaderFooter() {
        this.writer.endHeaderFooter();
    }

    @Override
    public void selectFooter(boolean left) {
        this.writer.selectFooter(left);
    }

    @Override
    public void flush() {
        this.writer.flush();
    }

    @Override
    public boolean supportsRtf() {
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void endPage() {
    }

    @Override
    public void setScale(float factor) {
        // Goes through applyScale, whose body here is empty, so a new factor does not reach the
        // writer.
        this.applyScale(factor);
    }

    @Override
    public void applyScale(float factor) {
    }

    @Override
    public void endColumn() {
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public void drawPattern(FillPattern pattern, int x, int y, int width, int height) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawImageRect(com.melvatro.cache.img.CachedImage image, int x, int y, int width, int height, int sourceX, int sourceY, int sourceWidth) {
    }

    @Override
    public com.melvatro.html.doc.RgbColor getTextColor() {
        // Falls back to black when rendering is disabled or no text colour has been set, so callers
        // never get null.
        return !this.disabled && this.textColor != null ? this.textColor : new com.melvatro.html.doc.RgbColor(0, 0, 0);
    }

    @Override
    public void setTextColor(com.melvatro.html.doc.RgbColor value) {
        // A null value is ignored. The stored colour and the writer's colour stay in step,
        // because both change together or not at all.
        if (!this.disabled && value != null) {
            this.textColor = value;
            this.writer.setTextColor(value);
        }

    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        if (!this.disabled) {
            // The writer receives the clip as integer x, y, width and height.
            this.writer.setClip(x, y, width, height);
        }
    }

    @Override
    public void clipShape(Shape shape) {
        if (!this.disabled && shape != null) {
            // Any shape is reduced to its integer bounding box, so a circle of radius 5 centred at
            // (10, 10) clips to (5, 5, 10, 10). A null shape leaves the clip as it was.
            Rectangle bounds = shape.getBounds();
            this.writer.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    @Override
    public void clearClip() {
        if (!this.disabled) {
            // A zero-size rectangle is what this class sends to clear the clip; clearRect sends
            // the same one.
            this.writer.setClip(0, 0, 0, 0);
        }
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        if (!this.disabled) {
        }
        // Returns null for every key, whether or not rendering is disabled.
        return null;
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        if (!this.disabled) {
        }
    }

    @Override
    public void translate(com.melvatro.html.doc.RgbColor value) {
        if (!this.disabled) {
        }
    }

    @Override
    public void setStroke(Stroke stroke) {
        if (!this.disabled) {
            // Only BasicStroke widths are recorded; any other Stroke leaves lineWidth at its
            // previous value.
            if (stroke instanceof BasicStroke) {
                this.lineWidth = ((BasicStroke) stroke).getLineWidth();
            }

        }
    }

    @Override
    public void setLineHeight(float lineHeight) {
        if (!this.disabled) {
        }
    }

    @Override
    public void endPath() {
        if (!this.disabled) {
        }
    }

    @Override
    public void fillRectangle(int x, int y, int width, int height) {
        if (!this.disabled) {
        }
    }

    @Override
    public void fillShape(Shape shape) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawEllipse(int x, int y, int width, int height) {
        if (!this.disabled) {
            x = (int) (x + this.lineWidth / 2.0F);
            y = (int) (y + this.lineWidth / 2.0F);
        }
    }

    @Override
    public void drawArc(float x, float y, float width, float height) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int pointCount) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints, boolean closed) {
        if (!this.disabled) {
        }
    }

    @Override
    public void fillPolygon(int x, int y, int width, int height, int[] xPoints, int[] yPoints) {
    }

    @Override
    public void drawPoints(int x, int y, int width, int height, int[] xPoints, int[] yPoints) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawArcShape(int x, int y, int width, int height, int startAngle, int arcAngle, int type, int[] xPoints, int[] yPoints, int pointCount, int mode, boolean closed) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        if (!this.disabled) {
        }
    }

    @Override
    public void drawRectF(float x, float y, float width, float height) {
        if (!this.disabled) {
        }
    }

    @Override
    public void setFont(com.melvatro.fonts.FontSpec font) {
        if (!this.disabled) {
            this.writer.setFont(font);
        }
    }

    @Override
    public void setTextDirection(boolean rightToLeft, boolean paragraph) {
        if (!this.disabled) {
            // Only the first call decides the document-wide direction; every call still writes the
            // character-level control word.
            if (!this.directionSet) {
                this.directionSet = true;
                this.writer.rightToLeft = rightToLeft;
            }

            if (rightToLeft) {
                // \rtlch marks the following characters as right-to-left. \rtlpar is added only
                // when the call also concerns the paragraph, and the left-to-right branch mirrors
                // this with \ltrch and \ltrpar.
                this.writer.write("\\rtlch");
                if (paragraph) {
                    this.writer.write("\\rtlpar");
                }
            } else {
                this.writer.write("\\ltrch");
                if (paragraph) {
                    this.writer.write("\\ltrpar");
                }
            }

            // The control words of either branch are written raw and then committed to the writer
            // in one call.
            this.writer.commitControls();
        }
    }

    @Override
    public void openGroup() {
        if (!this.disabled) {
            // Opens an RTF group; endGroup closes it. Both are skipped together when disabled, so
            // the braces stay balanced as long as callers pair the calls.
            this.writer.write("{");
        }
    }

    @Override
    public void endGroup() {
        if (!this.disabled) {
            this.writer.write("}");
        }
    }

    @Override
    public void drawString(String text, int x, int y) {
        if (!this.disabled) {
            this.writer.drawString(text, x, y);
        }
    }

    @Override
    public void drawStringF(String text, float x, float y) {
        if (!this.disabled) {
            // The float coordinates are truncated toward zero before drawing, so 12.9 becomes 12
            // and -0.5 becomes 0.
            this.writer.drawString(text, (int) x, (int) y);
        }
    }

    @Override
    public void drawImage(com.melvatro.cache.img.CachedImage image, int x, int y, int width, int height, int border, String alt, String title, String source, String format, boolean inline) {
        if (!this.disabled) {
            try {
                // Only the exact format "wmf" sets the writer's WMF flag. Calling equals on the
                // literal means a null format gives false instead of throwing.
                this.writer.drawImage(image, x, y, width, height, "wmf".equals(format));
            } catch (ForcedTerminationException e) {
                ;
            }
        }
    }

    @Override
    public void addLink(int index, String name, String href, LinkTarget target) {
    }

    @Override
    public void addBookmark(float position, String title) {
    }

    @Override
    public void addAnchor(Region region, String name) {
    }

    @Override
    public void addHyperlink(Region region, String href, URL base, String title) {
    }

    @Override
    public void addMetadata(String name, String value) {
    }

    @Override
    public void addField(Region region, CacheEntry entry, String name, String value) {
    }

    @Override
    public void beginAnnotation() {
    }

    @Override
    public void clearRect() {
        if (!this.disabled) {
            // Clears in the same way as clearClip.
            this.writer.setClip(0, 0, 0, 0);
        }
    }

    @Override
    public void addTable(int index, Region region, String id, String style, boolean header, List<TableColumn> columns, boolean border, boolean collapse, int rows, int cols, String caption, float width, String align, String valign, String background, String cssClass) {
    }

    @Override
    public void addTableRow(String id, boolean header, String style) {
    }

    @Override
    public String getPageLabel(float x, float y, PageSize size, float left, float top, float right, float bottom, boolean first, boolean last) {
        return null;
    }

    @Override
    public void closeTable() {
    }

    @Override
    public void setTextFlags(boolean bold, boolean italic) {
        if (!this.disabled) {
            // Compares bold against lastBold and italic against lastItalic. The last* fields are
            // never assigned here, so the comparison is against their defaults.
            if (bold != this.lastBold || italic != this.lastItalic || this.lineWidth != this.lastWidth) {
                ;
            }
        }
    }

    @Override
    public void setPageBox(int x, int y, int width, int height) {
        // From here on, calls are forwarded whether or not rendering is disabled.
        this.writer.setPageBox(x, y, width, height);
    }

    @Override
    public void drawTextBox(com.melvatro.html.doc.RgbColor color, boolean filled, float borderWidth, float padding, int x, int y, int width, int height, String style, String align, String direction) {
        // The border width is truncated to an int, so 1.8 becomes 1. Padding, style, align and
        // direction are not passed on.
        this.writer.drawTextBox(color, filled, (int) borderWidth, x, y, width, height);
    }

    @Override
    public void drawCells(com.melvatro.rtf.RtfCell[] cells, com.melvatro.html.doc.RgbColor color, boolean first, boolean second, boolean third, String style, float width, float height, String align, String direction) {
        // Only the cells, the colour and the three flags reach the writer; style, size, align and
        // direction are dropped.
        this.writer.drawCells(cells, color, first, second, third);
    }

    @Override
    public void addParagraph(TextFlow.Paragraph paragraph, boolean first, float indent, String align, float marginTop, float marginBottom, String style, String direction) {
        // The paragraph counts as right-to-left when direction contains "rtl" anywhere. For
        // example, "rtl" gives true, while "ltr" and null give false.
        this.writer.addParagraph(first, indent, direction != null && direction.contains("rtl"));
    }

    @Override
    public void setDisplay(boolean display) {
        this.writer.setDisplay(display);
    }

    @Override
    public void beginTextBlock() {
        this.writer.beginTextBlock();
    }

    @Override
    public void endTextBlock() {
        this.writer.endTextBlock();
    }

    @Override
    public void drawTextLine(boolean first, int x, int y, int width, int height, float baseline, com.melvatro.html.doc.RgbColor color, String align, float top, float bottom, String style, String direction, boolean last) {
        // Uses the same containment test for right-to-left as addParagraph.
        this.writer.drawTextLine(first, x, y, width, height, baseline, color, direction != null && direction.contains("rtl"), last);
    }

    @Override
    public void endTextLine() {
        this.writer.endTextLine();
    }

    @Override
    public void closeWriter() {
        // closeWriter calls close and endWriter calls finish; these are two separate writer calls.
        this.writer.close();
    }

    @Override
    public void setInList(boolean inList) {
        this.writer.setInList(inList);
    }

    @Override
    public void endList() {
        this.writer.endList();
    }

    @Override
    public void setHidden(boolean hidden, String style, float width, float height, String align, String direction) {
        this.writer.setHidden(hidden);
    }

    @Override
    public void endWriter() {
        this.writer.finish();
    }

    @Override
    public void endSpan() {
        this.writer.endSpan();
    }

    @Override
    public void drawBox(boolean first, int width, int height, String style, float left, float right, String align, String direction) {
        this.writer.drawBox(first, width, height);
    }

    @Override
    public void beginListItem(int level, boolean ordered, String type, int start, String style, float left, float right, String align, String direction) {
        // Here right-to-left needs direction to equal "rtl" exactly. A value such as "rtl-x"
        // therefore counts as right-to-left in addParagraph but not here.
        this.writer.beginListItem(level, ordered, type, start, "rtl".equals(direction));
    }

    @Override
    public void drawQuote(BlockModel.Item item, boolean first) {
        this.writer.drawQuote(item, first);
    }

    @Override
    public void drawTab(String text, boolean first, String style, float left, float right, int index, String align, String direction) {
        this.writer.drawTab(text, first);
    }

    @Override
    public void setIndent(boolean indent, int level) {
        // Only the flag is forwarded; the level does not reach the writer.
        this.writer.setIndent(indent);
    }

    @Override
    public void setFontName(String fontName) {
        this.writer.setFontName(fontName);
    }

    @Override
    public void setLanguage(String language) {
        this.writer.setLanguage(language);
    }

    @Override
    public void setFontSize(int fontSize) {
        // kept for setFont(FontInfo), which writes the size in points
        super.setFontSize(fontSize);
        this.writer.setFontSize(fontSize);
    }

    @Override
    public void setColorIndex(int colorIndex) {
        this.writer.setColorIndex(colorIndex);
    }

    @Override
    public void drawLabel(BlockModel.Item item) {
        this.writer.drawLabel(item);
    }

    @Override
    public void writeText(String text) {
        this.writer.writeText(text);
    }

    @Override
    public void restartWriter() {
        // Restarts the writer built in the constructor instead of creating a new one.
        this.writer.restart();
    }

    @Override
    public void writePar() {
        this.writer.writePar();
    }

    @Override
    public void endBlock() {
        this.writer.endBlock();
    }

    @Override
    public void startBlock() {
        this.writer.startBlock();
    }

    @Override
    public void setBackgroundColor(com.melvatro.html.doc.RgbColor value) {
        this.writer.setBackgroundColor(value);
    }

    @Override
    public com.melvatro.html.doc.RgbColor getBackgroundColor() {
        // The background colour is read back from the writer. The text colour, by contrast, is
        // also kept in this class.
        return this.writer.getBackgroundColor();
    }

    @Override
    public void setUnderlineColor(com.melvatro.html.doc.RgbColor value) {
        this.writer.setUnderlineColor(value);
    }

    @Override
    public void setSpacing(int spacing) {
        this.writer.setSpacing(spacing);
    }

    @Override
    public void drawCell(int row, int column, BlockModel.Item item) {
        // Row and column are passed through with the item unchanged.
        this.writer.drawCell(row, column, item);
    }

    public void writeTo(OutputStream out) {
        // Has the writer produce the whole document in one call.
        this.writer.writeDocument();
    }
}
