package com.melvatro.html.doc.render;

import com.melvatro.fonts.FontInfo;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.render.to.BaseRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.util.LayoutBox;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of text: pieces of runs placed at x offsets, drawn on a common baseline.
 */
public class LineBox extends Box {

    /** A piece of inline text with its font, size, colour and link. "\n" alone forces a break. */
    public static class Run {
        public final String text;
        public final FontInfo font;
        public final float size;
        public final float lineHeight;
        public final Color color;
        public final String href;
        public final boolean underline;
        public final boolean pre;
        public final boolean bold;
        public final boolean italic;
        /** The image the run shows in the line (an &lt;img&gt; or inline svg); null for text. */
        public ImageBox image;
        /** The destination name that starts at this run (an &lt;a name&gt; or an id); null for none. */
        public String anchor;

        public Run(String text, FontInfo font, float size, float lineHeight, Color color, String href, boolean underline, boolean pre,
                   boolean bold, boolean italic) {
            this.text = text;
            this.font = font;
            this.size = size;
            this.lineHeight = lineHeight;
            this.color = color;
            this.href = href;
            this.underline = underline;
            this.pre = pre;
            this.bold = bold;
            this.italic = italic;
        }
    }

    /** Text of one run on this line, at x (relative to the line). */
    public static class Piece {
        public final Run run;
        public String text;
        public float x;
        public float width;

        Piece(Run run, String text, float x) {
            this.run = run;
            this.text = text;
            this.x = x;
        }
    }

    public final List<Piece> pieces = new ArrayList<Piece>();
    public float baseline;

    public LineBox() {
        super(null);
    }

    /**
     * Breaks runs into lines of at most width (a word wider than the line stays alone on it).
     * Whitespace collapses except in pre runs; align is left, right or center.
     */
    public static List<LineBox> breakLines(List<Run> runs, float width, String align, float indent) {
        List<LineBox> lines = new ArrayList<LineBox>();
        LineBox line = new LineBox();
        // Only the first line starts at indent; lines after any break start at 0.
        float x = indent;
        boolean space = false;
        for (Run run : runs) {
            // The line is finished with the break's run, so an empty line still gets that run's
            // height.
            if (run.text.equals("\n")) {
                lines.add(line.finish(run, width, align));
                line = new LineBox();
                x = 0;
                space = false;
                continue;
            }
            if (run.image != null) {
                // an image stands in the line as one word of its width
                float gap = space && !line.pieces.isEmpty() ? run.font.getWidth(" ", run.size) : 0;
                // A too-wide item on an empty line stays there, so a line can be wider than width.
                if (x + gap + run.image.width > width && !line.pieces.isEmpty()) {
                    lines.add(line.finish(null, width, align));
                    line = new LineBox();
                    x = gap = 0;
                }
                Piece piece = new Piece(run, "", x + gap);
                piece.width = run.image.width;
                line.pieces.add(piece);
                x = piece.x + piece.width;
                space = false;
                continue;
            }
            // Pre text splits only on line breaks, with tabs as four spaces. Limit -1 keeps
            // trailing empty strings, so text ending in "\n" still ends its line. Other text
            // splits on whitespace, and an empty first or last word marks a space at that edge.
            String[] words = run.pre ? run.text.replace("\t", "    ").split("\n", -1) : run.text.split("[ \t\r\n\f]+", -1);
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                if (run.pre) {
                    if (i > 0) {
                        lines.add(line.finish(run, width, align));
                        line = new LineBox();
                        x = 0;
                    }
                    if (!word.isEmpty()) x = line.append(run, word, x, false);
                    continue;
                }
                // Every split boundary means whitespace came before. space carries across runs
                // until a word uses it.
                if (i > 0) space = true;
                if (word.isEmpty()) continue;
                boolean gap = space && !line.pieces.isEmpty();
                float w = run.font.getWidth((gap ? " " : "") + word, run.size);
                // The test counts the gap's width, but a word that moves to a new line drops its
                // gap.
                if (x + w > width && !line.pieces.isEmpty()) {
                    lines.add(line.finish(null, width, align));
                    line = new LineBox();
                    x = 0;
                    gap = false;
                }
                x = line.append(run, word, x, gap);
                space = false;
            }
        }
        if (!line.pieces.isEmpty()) lines.add(line.finish(null, width, align));
        return lines;
    }

    private float append(Run run, String word, float x, boolean gap) {
        Piece last = pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
        // Words of the same run on one line join into one piece, whose width is measured again on
        // the joined text.
        if (last != null && last.run == run) {
            last.text = last.text + (gap ? " " : "") + word;
        } else {
            last = new Piece(run, gap ? " " + word : word, x);
            pieces.add(last);
        }
        last.width = run.font.getWidth(last.text, run.size);
        return last.x + last.width;
    }

    /** Sets the line's height and baseline from its runs (or from the break's run when empty). */
    private LineBox finish(Run breakRun, float width, String align) {
        float ascent = 0, lineHeight = 0, descent = 0;
        List<Run> runs = new ArrayList<Run>();
        for (Piece p : pieces) runs.add(p.run);
        // An empty line takes its height from the break run; an empty line with none has height 0.
        if (runs.isEmpty() && breakRun != null) runs.add(breakRun);
        for (Run r : runs) {
            float a = r.font.getAscent(r.size), d = r.font.getDescent(r.size);
            // half is the half-leading. With line height 16.8, ascent 11 and descent 3, half is
            // 1.4, giving 12.4 above and 4.4 below.
            float half = (r.lineHeight - a - d) / 2;
            // an image stands on the baseline
            ascent = Math.max(ascent, r.image != null ? r.image.height : half + a);
            // An image run still adds its font's descent below the baseline.
            descent = Math.max(descent, half + d);
            lineHeight = Math.max(lineHeight, r.lineHeight);
        }
        baseline = ascent;
        height = Math.max(lineHeight, ascent + descent);
        if (!pieces.isEmpty()) {
            Piece last = pieces.get(pieces.size() - 1);
            this.width = last.x + last.width;
            float shift = "right".equals(align) ? width - this.width : "center".equals(align) ? (width - this.width) / 2 : 0;
            if (shift > 0) for (Piece p : pieces) p.x += shift;
        }
        return this;
    }

    @Override
    protected float measurePreferredWidth() {
        return width;
    }

    @Override
    protected void paint(RenderContext c) throws IOException {
        BaseRenderer r = (BaseRenderer) c;
        float top = c.getBaseY();
        // A line off the current page draws nothing, including its images and links.
        if (!r.isOnPage(top)) return;
        float left = c.defaultOffset().getX();
        // a flow format (RTF) joins the lines of a run of lines into one paragraph
        Node before = null;
        // The previous sibling is found by walking from the parent's first child. The first flag
        // is true when no line comes before; the last flag is true when no line follows.
        for (Node n = parentNode == null ? null : parentNode.getChild(); n != null && n != this; n = n.next) before = n;
        r.drawTextLine(!(before instanceof LineBox), Math.round(left), Math.round(top), Math.round(width), Math.round(height),
                baseline, null, null, 0, 0, null, null, !(next instanceof LineBox));
        for (Piece p : pieces) {
            Run run = p.run;
            if (run.image != null) {
                // The image is placed relative to the line, standing on the baseline, and renders
                // inside the line's pushed position.
                run.image.setOffset(p.x, baseline - run.image.height);
                run.image.render();
                continue;
            }
            String text = p.text;
            float x = left + p.x;
            float w = p.width;
            r.setColor(run.color);
            r.setFontSize(Math.round(run.size));
            c.setTextStyle(run.bold, run.italic);
            c.setFont(run.font);
            c.drawStringAt(text, x, top + baseline);
            if (run.underline) {
                // A leading gap space is not underlined.
                float space = text.startsWith(" ") ? run.font.getWidth(" ", run.size) : 0;
                // The underline sits size/10 below the baseline and is size/16 thick, but at least
                // 1: size 16 gives 1.6 below and 1 thick.
                c.fillRectFloat(x + space, top + baseline + run.size / 10, w - space, Math.max(1, run.size / 16));
            }
            if (run.href != null) {
                URL url = null;
                try {
                    // A relative href resolves against the base URL when one is set.
                    url = c.getBaseUrl() == null ? new URL(run.href) : new URL(c.getBaseUrl(), run.href);
                } catch (MalformedURLException e) {
                    // a link with no URL form (e.g. "#name") is passed on by name only
                }
                // The link area spans the piece's width and the full line height, from the line's
                // top.
                c.drawLink(new LayoutBox(x, top, w, height), run.href, url, null);
            }
        }
        r.endTextLine();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("line:");
        for (Piece p : pieces) sb.append(p.text);
        return sb.toString();
    }
}
