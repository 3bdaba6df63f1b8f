/*
 * A Stroke that, instead of outlining a path, lays the glyph outlines of a text string along it.
 * createStrokedShape flattens the path into straight segments, walks past the start offset, then
 * centres each glyph at its distance along the current segment, rotated to that segment's angle,
 * and returns all glyphs as one GeneralPath. When stretch is set, the gaps between glyph centres
 * are scaled so the text spans the path length given by measureLength.
 */
package com.melvatro.svg.parser;

import com.melvatro.fonts.FontMetricsAdapter;

import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

public class TextOnPathStroke implements Stroke {

    private String text;
    private FontMetrics fontMetrics;
    private boolean stretch; // if true, glyph spacing is scaled so the text spans the whole path

    private AffineTransform transform = new AffineTransform();

    /** offset in points to start text on the line */
    float offset;
    /** baseline shift in points to draw text above or below the line */
    float baselineShift;

    /**
     * Curves are flattened into line segments within this tolerance, so the iterator yields only
     * moveto, lineto and close, the only segment types the loops handle.
     */
    private static final float FLATNESS = 0.0001f;

    public TextOnPathStroke(String text,
                            FontMetrics fontMetrics,
                            boolean stretch) {
        this(text, fontMetrics, stretch, false, false);
    }

    public TextOnPathStroke(String text,
                            FontMetrics fontMetrics,
                            boolean stretch,
                            boolean italicize,
                            boolean boldify) {
        this.text = text;
        this.fontMetrics = fontMetrics;
        this.stretch = stretch;
    }

    public TextOnPathStroke(String text,
                            FontMetrics fontMetrics,
                            boolean stretch,
                            float offset,
                            float baselineShift) {
        this.text = text;
        this.fontMetrics = fontMetrics;
        this.stretch = stretch;
        this.offset = offset;
        this.baselineShift = baselineShift;
    }

    @Override
    public Shape createStrokedShape(Shape source) {
        // first of all - generate the glyph vector for the text
        GlyphVector gv;
        // Identity transform with antialiasing and fractional metrics, so glyph advances are not
        // rounded to whole pixels.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        if (fontMetrics instanceof FontMetricsAdapter) {
            gv = (((FontMetricsAdapter) fontMetrics).getFontEntry().fontMetrics.getFont()).createGlyphVector(frc, text);
        } else {
            gv = fontMetrics.getFont().createGlyphVector(frc, text);
        }

        GeneralPath result = new GeneralPath();
        PathIterator it = new FlatteningPathIterator(source.getPathIterator(null), FLATNESS);
        float points[] = new float[6];
        float moveX = 0, moveY = 0,
                thisX = 0, thisY = 0,
                nextX = 0, nextY = 0,
                nextdx = 0;
        int type = 0,
                glyphIndex = 0,
                end = gv.getNumGlyphs();
        float offset = 0, glyphdx = 0, dx = 0, dy = 0;

        // Returning here also keeps a moveto from asking for the metrics of a glyph 0 that does
        // not exist.
        if (end == 0) {
            return result;
        }

        // scale glyph spacing to the path length when stretching
        float scaleX = stretch ? measureLength(source) / (float) gv.getLogicalBounds().getWidth() : 1f;

        // Skip the path up to the start offset
        while (offset < this.offset && !it.isDone()) {
            switch (type = it.currentSegment(points)) {
                case PathIterator.SEG_MOVETO:
                    moveX = thisX = points[0];
                    moveY = thisY = points[1];
                    result.moveTo(thisX, thisY);
                    // The skip loop handles a moveto too, since the placing loop never sees
                    // segments this loop has already consumed; the first glyph's centre starts
                    // half its advance past the subpath start.
                    glyphdx = gv.getGlyphMetrics(glyphIndex).getAdvance() * .5f;
                    nextdx = glyphdx;
                    break;
                case PathIterator.SEG_CLOSE:
                    // a close is treated as a line back to the subpath start
                    points[0] = moveX;
                    points[1] = moveY;
                case PathIterator.SEG_LINETO:
                    nextX = points[0];
                    nextY = points[1];
                    dx = nextX - thisX;
                    dy = nextY - thisY;
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    if (offset + len > this.offset) {
                        // The start lies inside this segment: move to it and leave the rest of the
                        // segment, without taking the next one, to the loop below.
                        thisX += dx * (this.offset - offset) / len;
                        thisY += dy * (this.offset - offset) / len;
                        offset = this.offset;
                        continue;
                    }
                    offset += len;
                    thisX = nextX;
                    thisY = nextY;
            }
            it.next();
        }
        // end skipping

        while (glyphIndex < end && !it.isDone()) {
            switch (type = it.currentSegment(points)) {
                case PathIterator.SEG_MOVETO:
                    moveX = thisX = points[0];
                    moveY = thisY = points[1];
                    result.moveTo(thisX, thisY);
                    // glyphdx is the distance from the current point to the next unplaced glyph's
                    // centre; a new subpath restarts it at half that glyph's advance.
                    glyphdx = gv.getGlyphMetrics(glyphIndex).getAdvance() * .5f;
                    nextdx = glyphdx;
                    break;
                case PathIterator.SEG_CLOSE:
                    points[0] = moveX;
                    points[1] = moveY;
                case PathIterator.SEG_LINETO:
                    nextX = points[0];
                    nextY = points[1];
                    dx = nextX - thisX;
                    dy = nextY - thisY;
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    // The segment ends before the next glyph centre, so its length is used up and
                    // the rest carried on; e.g. glyphdx 7 on a segment of length 4 leaves 3.
                    if (len < glyphdx) {
                        glyphdx -= len;
                        thisX = nextX;
                        thisY = nextY;
                        break;
                    }
                    float rdx = 1.0F / len;
                    float angle = (float) Math.atan2(dy, dx);

                    // Places every glyph whose centre falls on this segment. For a segment (0,0)
                    // to (20,0), advances 10 and 6 and scaleX 1: glyphdx is 5, glyph 0 is centred
                    // at (5,0), glyphdx becomes 5 + (5 + 3) = 13, glyph 1 is centred at (13,0),
                    // glyphdx becomes 16 and the loop stops.
                    while (glyphIndex < end && len >= glyphdx) {
                        Shape glyph = gv.getGlyphOutline(glyphIndex);
                        Point2D p2d = gv.getGlyphPosition(glyphIndex);
                        float x = (float) p2d.getX();
                        // Subtracting baselineShift moves the glyph by baselineShift along the
                        // rotated y axis once the transform below is applied.
                        float y = (float) p2d.getY() - baselineShift;
                        float gx = thisX + glyphdx * dx * rdx;
                        float gy = thisY + glyphdx * dy * rdx;

                        float lastdx = nextdx;
                        // Half the next glyph's advance, or 0 after the last glyph.
                        nextdx = glyphIndex < end - 1 ? gv.getGlyphMetrics(glyphIndex + 1).getAdvance() * .5f : 0;

                        // Read right to left: the glyph's baseline centre (origin x plus half its
                        // advance) is moved to (0, baselineShift), rotated to the segment angle,
                        // then moved to the point on the path.
                        transform.setToTranslation(gx, gy);
                        transform.rotate(angle);
                        transform.translate(-x - lastdx, -y);
                        result.append(transform.createTransformedShape(glyph), false);

                        glyphIndex++;
                        // The gap to the next centre is half this advance plus half the next; with
                        // stretch, scaleX is the whole path length (offset ignored) over the text
                        // width, so a 200-long path and 100-wide text double every gap while glyph
                        // shapes stay unscaled.
                        glyphdx += (lastdx + nextdx) * scaleX;
                    }
                    // Re-expresses the distance from the start of the following segment; glyphs
                    // still left when the path runs out are not drawn.
                    glyphdx -= len;
                    thisX = nextX;
                    thisY = nextY;
            }
            it.next();
        }
        return result;
    }

    /**
     * Sums the flattened segment lengths, closing edges included, with no length across a moveto;
     * e.g. a closed right triangle with legs 3 and 4 measures 3 + 4 + 5 = 12.
     */
    static public float measureLength(Shape shape) {
        PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);

        float points[] = new float[6];
        float moveX = 0, moveY = 0,
                thisX = 0, thisY = 0,
                nextX = 0, nextY = 0;
        int type = 0;

        float length = 0;

        while (!it.isDone()) {
            switch (type = it.currentSegment(points)) {
                case PathIterator.SEG_MOVETO:
                    moveX = thisX = points[0];
                    moveY = thisY = points[1];
                    break;
                case PathIterator.SEG_CLOSE:
                    points[0] = moveX;
                    points[1] = moveY;
                case PathIterator.SEG_LINETO:
                    nextX = points[0];
                    nextY = points[1];
                    float dx = nextX - thisX;
                    float dy = nextY - thisY;
                    length += (float) Math.sqrt(dx * dx + dy * dy);
                    thisX = nextX;
                    thisY = nextY;
            }
            it.next();
        }
        return length;
    }
}
