package com.melvatro.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontSpec;
import com.melvatro.html.doc.BlockModel;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.RgbColor;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an RTF document from the calls of RtfRenderer and writes it with writeDocument to the
 * stream it was made with.
 * <p>
 * Text goes to the current destination: the body, or a left/right header (selectHeader ...
 * endHeaderFooter) or footer (selectFooter ... endHeaderFooter). Character formatting (font, size,
 * bold, italic, colours, underline, hidden, language) is kept as the wanted state and written, as the
 * difference to what the destination already has, before the next text run. Coordinates are
 * layout units: setPageBox maps the page box's width onto the page's usable width (until then one
 * unit is one point). Text drawn with drawString starts a new paragraph when its y leaves the
 * current line, unless a line is open through drawTextLine; runs of one line are joined as given.
 * Font sizes are in points.
 */
public class RtfWriter {

    /** No line breaks in the RTF text (they are only for reading it). */
    public boolean compactMode;
    /** The document's base direction, written as \rtldoc. */
    public boolean rightToLeft;

    /**
     * Pairs of a two-letter code and the \lang number written for it.
     */
    private static final String[] LANGUAGES = {"en", "1033", "de", "1031", "fr", "1036", "es", "3082",
            "it", "1040", "nl", "1043", "pt", "2070", "sv", "1053", "da", "1030", "fi", "1035", "no", "1044",
            "pl", "1045", "cs", "1029", "ru", "1049", "el", "1032", "tr", "1055", "ar", "1025", "he", "1037",
            "ja", "1041", "zh", "2052", "ko", "1042"};

    /**
     * The lookahead keeps control words that go on in letters from matching; a digit or space may
     * follow.
     */
    private static final Pattern DIRECTION = Pattern.compile("\\\\(rtl|ltr)(ch|par)(?![a-z])");

    private final OutputStream out;
    private final int defaultFontSize;
    private final PageSize pageSize;
    private final PageMargins margins;
    private final boolean landscape;
    private final boolean noSettings;
    private final boolean wmf;
    private final FileCache fileCache;

    private Map<String, String> documentOptions;
    private Map<String, String> outputOptions;
    private final List<String> fonts = new ArrayList<String>();
    /**
     * Table entries from index 1; entry 0 is the reader's default, written as the leading ';' of
     * \colortbl.
     */
    private final List<Color> colors = new ArrayList<Color>();

    private Destination body = new Destination();
    /**
     * Only non-null slots are written; each select replaces its slot.
     */
    private final Destination[] headers = new Destination[4]; // header left, right; footer left, right
    private Destination dest = body;

    /**
     * The state wanted for the next run; each destination keeps in written what it has already
     * emitted.
     */
    private final Format want = new Format();
    /**
     * Raw controls from write, emitted before the next run or group brace.
     */
    private StringBuilder pending = new StringBuilder();

    private float originX, originY;
    /**
     * 20 twips a point, so until setPageBox one layout unit is one point.
     */
    private float twipsPerUnit = 20;
    private int[] clip;
    private boolean display = true;
    private boolean inList;
    private int listIndent;
    private int indentLevel;
    private int leftIndent, firstIndent, spaceAfter;
    private boolean paraRtl;
    private String frame = "";

    /**
     * -1 while no grid row is pending.
     */
    private int gridRow = -1;
    private final List<BlockModel.Item> gridItems = new ArrayList<BlockModel.Item>();

    public RtfWriter(OutputStream out, int defaultFontSize, PageSize pageSize, PageMargins margins, boolean landscape, boolean noSettings, boolean wmf, FileCache fileCache) {
        this.out = out;
        this.defaultFontSize = defaultFontSize > 0 ? defaultFontSize : 12;
        this.pageSize = pageSize;
        this.margins = margins;
        this.landscape = landscape;
        this.noSettings = noSettings;
        this.wmf = wmf;
        this.fileCache = fileCache;
        fonts.add("Times New Roman");
        // Half-points, as \fs takes them: a 12-point default is 24.
        want.size = this.defaultFontSize * 2;
    }

    /** The character state a destination has written, or the caller wants next. */
    private static class Format {
        /**
         * Size 24 is 12 points, RTF's default size, so 12-point text writes no \fs. underline -1
         * means none; lang 1024 is the value set when no language matched.
         */
        int font, size = 24, color, background, underline = -1, lang = 1024;
        boolean bold, italic, hidden, rtl;

        Format copy() {
            Format f = new Format();
            f.font = font;
            f.size = size;
            f.color = color;
            f.background = background;
            f.underline = underline;
            f.lang = lang;
            f.bold = bold;
            f.italic = italic;
            f.hidden = hidden;
            f.rtl = rtl;
            return f;
        }
    }

    private static class Destination {
        final StringBuilder text = new StringBuilder();
        Format written = new Format();
        /**
         * Each open group saves the written state, since the reader reverts to it at '}'.
         */
        final ArrayDeque<Format> groups = new ArrayDeque<Format>();
        /**
         * needSpace: the last output was a control word that a letter or digit would extend, so
         * text must start with a space.
         */
        boolean paragraph, hasText, needSpace, lineOpen, lastLine;
        /**
         * NaN until a string sets it, so the first drawString always counts as off the line.
         */
        float lineY = Float.NaN;

        boolean isEmpty() {
            return text.length() == 0;
        }
    }

    // ---- document, options, destinations

    public void setDocumentOptions(Map<String, String> documentOptions) {
        this.documentOptions = documentOptions;
    }

    public void setOutputOptions(Map<String, String> outputOptions) {
        this.outputOptions = outputOptions;
    }

    /**
     * Drops the body drawn so far, so that a new rendering pass does not repeat it (headers and
     * footers replace themselves when they are selected again).
     */
    public void restart() {
        // Fonts and colours are kept, so table indices already written in headers stay valid.
        body = new Destination();
        dest = body;
        pending.setLength(0);
        gridItems.clear();
        gridRow = -1;
    }

    /** Sends what follows to the left (true) or right page header, replacing what it held. */
    public void selectHeader(boolean left) {
        select(left ? 0 : 1);
    }

    /** Sends what follows to the left (true) or right page footer, replacing what it held. */
    public void selectFooter(boolean left) {
        select(left ? 2 : 3);
    }

    private void select(int index) {
        // Ends the previous header first, so its open groups close there and are not carried into
        // the new one.
        endHeaderFooter();
        headers[index] = new Destination();
        dest = headers[index];
    }

    /** Ends the header or footer being written; what follows goes to the body again. */
    public void endHeaderFooter() {
        if (dest != body) {
            flush();
            close();
            dest = body;
        }
    }

    /** Ends the open paragraph, and writes a pending row of grid cells. */
    public void flush() {
        flushGrid();
        endParagraph();
    }

    /** Closes the groups left open in the current destination. */
    public void close() {
        // Pending controls first, so they land inside the groups they were written for.
        flushPending();
        while (!dest.groups.isEmpty()) closeGroup();
    }

    /** Ends the content: flushes and closes every destination and returns to the body. */
    public void finish() {
        endHeaderFooter();
        flush();
        close();
    }

    // ---- character formatting

    public void setFont(FontSpec font) {
        if (font == null) return;
        if (font.family != null) setFontName(font.family);
        // Sizes are kept in half-points: 10.5 points becomes 21.
        if (font.size > 0) want.size = Math.round(font.size * 2);
        want.bold = font.bold;
        want.italic = font.italic;
    }

    public void setFontName(String family) {
        // The first family of a CSS list, without quotes; generic or empty names map to concrete
        // fonts below.
        String name = family == null ? "" : family.split(",")[0].trim().replace("\"", "").replace("'", "");
        String lower = name.toLowerCase();
        if (lower.equals("serif") || lower.isEmpty()) name = "Times New Roman";
        else if (lower.equals("sans-serif")) name = "Arial";
        else if (lower.equals("monospace")) name = "Courier New";
        // Index 0 is the document default (\deff0); each name is added once and keeps its index.
        int index = fonts.indexOf(name);
        if (index < 0) {
            index = fonts.size();
            fonts.add(name);
        }
        want.font = index;
    }

    public void setFontSize(int points) {
        if (points > 0) want.size = points * 2;
    }

    /** Text colour. */
    public void setTextColor(RgbColor color) {
        if (color != null) want.color = colorIndex(color);
    }

    /** Text colour by its index in the colour table (0 is the reader's default). */
    public void setColorIndex(int index) {
        // Indices are 1-based, so colors.size() itself is still a valid index.
        if (index >= 0 && index <= colors.size()) want.color = index;
    }

    /** Text background colour; null for none. */
    public void setBackgroundColor(RgbColor color) {
        want.background = color == null ? 0 : colorIndex(color);
    }

    public RgbColor getBackgroundColor() {
        if (want.background == 0) return null;
        // Stored indices are 1-based; 0 means none and returned null above.
        Color c = colors.get(want.background - 1);
        return new RgbColor(c.red, c.green, c.blue);
    }

    /** Underlines the following text in the given colour; null ends the underline. */
    public void setUnderlineColor(RgbColor color) {
        want.underline = color == null ? -1 : colorIndex(color);
    }

    public void setHidden(boolean hidden) {
        want.hidden = hidden;
    }

    /** With false, text, images and cells are left out until display is set again. */
    public void setDisplay(boolean display) {
        this.display = display;
    }

    /** An ISO 639 language code such as "de" or "en-GB". */
    public void setLanguage(String language) {
        // Reset first, so a null or unknown code leaves the neutral value.
        want.lang = 1024;
        if (language == null) return;
        String code = language.toLowerCase();
        // Only the first two letters count: "de-AT" uses the "de" entry.
        if (code.length() > 2) code = code.substring(0, 2);
        for (int i = 0; i < LANGUAGES.length; i += 2) {
            if (LANGUAGES[i].equals(code)) want.lang = Integer.parseInt(LANGUAGES[i + 1]);
        }
    }

    /** Ends a span: the character formatting returns to the defaults. */
    public void endSpan() {
        // Language and direction are not reset here.
        want.font = 0;
        want.size = defaultFontSize * 2;
        want.color = 0;
        want.background = 0;
        want.underline = -1;
        want.bold = want.italic = want.hidden = false;
    }

    private int colorIndex(Color color) {
        for (int i = 0; i < colors.size(); i++) {
            Color c = colors.get(i);
            // Matched by RGB, so a repeated colour shares one entry; the index returned is
            // 1-based.
            if (c.red == color.red && c.green == color.green && c.blue == color.blue) return i + 1;
        }
        colors.add(color);
        return colors.size();
    }

    // ---- raw controls and groups

    /**
     * Raw RTF: a brace opens or closes a group (a closing brace without an open group is
     * dropped); anything else is held as pending controls, written before the next text run.
     */
    public void write(String rtf) {
        for (int i = 0; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            // A brace after a backslash is an escaped literal and stays in the pending text.
            if (c == '{' && (i == 0 || rtf.charAt(i - 1) != '\\')) {
                beginTextBlock();
            } else if (c == '}' && (i == 0 || rtf.charAt(i - 1) != '\\')) {
                endTextBlock();
            } else {
                pending.append(c);
            }
        }
    }

    /**
     * Makes the pending direction controls (\\rtlch, \\ltrch, \\rtlpar, \\ltrpar) part of the
     * state: the character direction of the following runs, the paragraph direction of the
     * following paragraphs. Other pending controls stay raw for the next run.
     */
    public void commitControls() {
        Matcher m = DIRECTION.matcher(pending);
        while (m.find()) {
            boolean rtl = m.group(1).equals("rtl");
            if (m.group(2).equals("ch")) want.rtl = rtl;
            else paraRtl = rtl;
        }
        // replaceAll reads pending, so the result is taken before pending is cleared.
        String rest = m.replaceAll("");
        pending.setLength(0);
        pending.append(rest);
    }

    private void flushPending() {
        if (pending.length() == 0) return;
        dest.text.append(pending);
        // A control ending in a letter or digit would merge with following text, so the next run
        // starts with a space.
        dest.needSpace = Character.isLetterOrDigit(pending.charAt(pending.length() - 1));
        pending.setLength(0);
    }

    private void openGroup() {
        dest.text.append('{');
        dest.needSpace = false;
        dest.groups.push(dest.written.copy());
    }

    private void closeGroup() {
        dest.text.append('}');
        dest.needSpace = false;
        dest.written = dest.groups.pop();
    }

    public void beginTextBlock() {
        flushPending();
        openGroup();
    }

    public void endTextBlock() {
        flushPending();
        // A closing brace with no group open is dropped, so groups stay balanced.
        if (!dest.groups.isEmpty()) closeGroup();
    }

    private void control(String word) {
        dest.text.append(word);
        // The next control's backslash ends this word by itself; needSpace adds a space only
        // before text.
        dest.needSpace = true;
    }

    private void newline() {
        // A line break already ends a control word, so no space is needed after it.
        if (!compactMode) {
            dest.text.append('\n');
            dest.needSpace = false;
        }
    }

    // ---- paragraphs

    /** Starts a paragraph; with first the indent is the first line's, else the whole paragraph's. */
    public void addParagraph(boolean first, float indent, boolean rtl) {
        flush();
        // Either a first-line indent or a whole-paragraph one, never both.
        firstIndent = first ? twips(indent) : 0;
        leftIndent = first ? 0 : twips(indent);
        paraRtl = rtl;
        beginParagraph();
    }

    public void writePar() {
        flushGrid();
        // A \par outside a paragraph first gets its own \pard, so it takes the current indents.
        if (!dest.paragraph) beginParagraph();
        control("\\par");
        newline();
        dest.paragraph = false;
        dest.hasText = false;
    }

    /** A block starts: the open paragraph ends and its own indents are dropped. */
    public void startBlock() {
        flush();
        firstIndent = leftIndent = 0;
        // Direction falls back to the document's.
        paraRtl = rightToLeft;
    }

    /** A block ends: the open paragraph and a pending grid row end; a text box frame ends too. */
    public void endBlock() {
        flush();
        frame = "";
    }

    /** Moves the left indent one level (720 twips) in (true) or out. */
    public void setIndent(boolean in) {
        // Never below level 0.
        indentLevel = Math.max(0, indentLevel + (in ? 1 : -1));
    }

    /** Space after each paragraph, in layout units. */
    public void setSpacing(int spacing) {
        spaceAfter = Math.max(0, twips(spacing));
    }

    /** With false, later paragraphs lose the list item indent. */
    public void setInList(boolean inList) {
        this.inList = inList;
    }

    public void endList() {
        flush();
        inList = false;
        listIndent = leftIndent = 0;
    }

    /**
     * Starts a list item paragraph and writes its marker: level is the nesting (from 1), type a
     * CSS list-style-type, start the item's number.
     */
    public void beginListItem(int level, boolean ordered, String type, int start, boolean rtl) {
        flush();
        inList = true;
        // 360 twips a level: level 2 adds 720.
        listIndent = 360 * Math.max(1, level);
        // Hanging indent with a tab stop at the text's indent. Level 2 with no nesting gives
        // \li1080\fi-360: marker at 720, text at 1080.
        firstIndent = -360;
        leftIndent = 360;
        paraRtl = rtl;
        beginParagraph();
        control("\\tx" + paragraphIndent());
        String marker = listMarker(ordered, type, start);
        if (!marker.isEmpty()) text(marker);
        text("\t");
    }

    static String listMarker(boolean ordered, String type, int start) {
        // A null type means decimal for ordered lists, a disc otherwise; unknown types fall to the
        // default case.
        String t = type == null ? (ordered ? "decimal" : "disc") : type.toLowerCase();
        switch (t) {
            case "none":
                return "";
            case "circle":
                return "\u25e6";
            case "square":
                return "\u25aa";
            case "disc":
                return "\u2022";
            case "lower-alpha":
            case "lower-latin":
                return alpha(start) + ".";
            case "upper-alpha":
            case "upper-latin":
                return alpha(start).toUpperCase() + ".";
            case "lower-roman":
                return roman(start).toLowerCase() + ".";
            case "upper-roman":
                return roman(start) + ".";
            default:
                return ordered ? start + "." : "\u2022";
        }
    }

    private static String alpha(int n) {
        StringBuilder sb = new StringBuilder();
        // Bijective base 26: 1 is a, 26 z, 27 aa, 28 ab. Values below 1 count as 1.
        for (int v = Math.max(1, n); v > 0; v = (v - 1) / 26) sb.insert(0, (char) ('a' + (v - 1) % 26));
        return sb.toString();
    }

    private static String roman(int n) {
        // Outside 1..3999 the number is written in decimal.
        if (n <= 0 || n >= 4000) return Integer.toString(n);
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; n >= values[i]; n -= values[i]) sb.append(symbols[i]);
        }
        return sb.toString();
    }

    /**
     * Puts the following paragraphs in a frame at (x, y, width, height) of the page box, with a
     * border of the given width (points) in color, or filled with color, until endBlock.
     */
    public void drawTextBox(RgbColor color, boolean filled, int border, int x, int y, int width, int height) {
        flush();
        // A negative \absh is an exact frame height; positions are taken from the page box origin.
        StringBuilder f = new StringBuilder("\\phmrg\\pvmrg\\posx" + twips(x - originX) + "\\posy" + twips(y - originY)
                + "\\absw" + twips(width) + "\\absh-" + twips(height));
        if (color != null && filled) f.append("\\cbpat").append(colorIndex(color));
        if (border > 0) {
            // Border width in twips, 20 a point, capped at 255.
            f.append("\\box\\brdrs\\brdrw").append(Math.min(255, border * 20));
            if (color != null && !filled) f.append("\\brdrcf").append(colorIndex(color));
        }
        frame = f.toString();
        beginParagraph();
    }

    /** A vertical space of height layout units, or a page break with page. */
    public void drawBox(boolean page, int width, int height) {
        flush();
        if (page) {
            control("\\page");
            newline();
        } else if (height > 0) {
            beginParagraph();
            // An empty paragraph with exact line spacing (negative \sl, \slmult0) makes a gap of
            // that height.
            control("\\sl-" + twips(height) + "\\slmult0\\par");
            newline();
            // The \par above already ended it.
            dest.paragraph = false;
        }
    }

    /**
     * A layout line of the current paragraph: first starts a new paragraph indented by x, a later line joins
     * the previous one with a space; color (if not null) and rtl apply to its runs; after a last
     * line endTextLine ends the paragraph.
     */
    public void drawTextLine(boolean first, int x, int y, int width, int height, float baseline, RgbColor color, boolean rtl, boolean last) {
        flushGrid();
        if (first) {
            endParagraph();
            // The indent comes from x, less the nesting and list indents that paragraphIndent adds
            // back.
            leftIndent = indentAt(x);
        } else if (dest.hasText && dest.text.charAt(dest.text.length() - 1) != ' ') {
            // Lines are joined by one space unless the text already ends in one.
            text(" ");
        }
        if (color != null) want.color = colorIndex(color);
        want.rtl = rtl;
        // While a line is open, drawString adds runs to it whatever their y.
        dest.lineOpen = true;
        dest.lastLine = last;
        dest.lineY = y;
    }

    public void endTextLine() {
        dest.lineOpen = false;
        if (dest.lastLine) endParagraph();
        dest.lastLine = false;
    }

    /** The paragraph's own left indent for text at x, beside the list and nesting indents. */
    private int indentAt(int x) {
        // Clamped at 0, so text left of the nesting indent gets no negative indent.
        return Math.max(0, twips(x - originX) - indentLevel * 720 - (inList ? listIndent : 0));
    }

    private int paragraphIndent() {
        return indentLevel * 720 + (inList ? listIndent : 0) + leftIndent;
    }

    private void beginParagraph() {
        control("\\pard");
        // Empty outside a text box; inside one, every paragraph repeats the frame controls.
        control(frame);
        int li = paragraphIndent();
        if (li != 0) control("\\li" + li);
        if (firstIndent != 0) control("\\fi" + firstIndent);
        if (spaceAfter != 0) control("\\sa" + spaceAfter);
        control(paraRtl ? "\\rtlpar\\qr" : "\\ltrpar");
        // A first-line indent applies to one paragraph only.
        firstIndent = 0;
        dest.paragraph = true;
        dest.hasText = false;
    }

    private void endParagraph() {
        // A paragraph without text gets no \par.
        if (dest.paragraph && dest.hasText) {
            control("\\par");
            newline();
        }
        dest.paragraph = false;
        dest.hasText = false;
    }

    // ---- text

    /** Text at the current place, in the current formatting. */
    public void writeText(String text) {
        if (text != null && !text.isEmpty()) text(text);
    }

    /** A tab and text: before puts the tab first, else after the text. */
    public void drawTab(String text, boolean before) {
        if (before) text("\t");
        writeText(text);
        if (!before) text("\t");
    }

    /** Text drawn at (x, y): a y off the current line starts a new paragraph indented by x. */
    public void drawString(String text, int x, int y) {
        if (text == null || text.isEmpty() || !display || clipped(x, y)) return;
        flushGrid();
        // Half the font size in layout units: size 24 (12 points) gives 120 twips, 6 units at 20
        // twips a unit.
        float tolerance = want.size / 4f * 20 / twipsPerUnit;
        // Written as a negated <= so that a NaN lineY also counts as off the line.
        if (!dest.lineOpen && !(Math.abs(y - dest.lineY) <= tolerance)) {
            // An empty paragraph just begun keeps its indents instead of being ended.
            if (dest.hasText || !dest.paragraph) {
                endParagraph();
                leftIndent = indentAt(x);
            }
            dest.lineY = y;
        }
        text(text);
    }

    /** A quote: start opens a group and writes the opening mark, else the closing mark ends it. */
    public void drawQuote(BlockModel.Item item, boolean start) {
        if (start) beginTextBlock();
        writeText(item.text);
        if (!start) endTextBlock();
    }

    /** A label such as a caption number, followed by a tab. */
    public void drawLabel(BlockModel.Item item) {
        writeText(item.text);
        text("\t");
    }

    private void beginText() {
        if (!dest.paragraph) beginParagraph();
        flushPending();
        // Only what differs from the written state is emitted; afterwards the whole wanted state
        // counts as written.
        Format w = dest.written;
        StringBuilder sb = new StringBuilder();
        if (w.font != want.font) sb.append("\\f").append(want.font);
        if (w.size != want.size) sb.append("\\fs").append(want.size);
        if (w.bold != want.bold) sb.append(want.bold ? "\\b" : "\\b0");
        if (w.italic != want.italic) sb.append(want.italic ? "\\i" : "\\i0");
        if (w.underline != want.underline) sb.append(want.underline < 0 ? "\\ulnone" : "\\ul\\ulc" + want.underline);
        if (w.color != want.color) sb.append("\\cf").append(want.color);
        if (w.background != want.background) sb.append("\\chcbpat").append(want.background);
        if (w.hidden != want.hidden) sb.append(want.hidden ? "\\v" : "\\v0");
        if (w.lang != want.lang) sb.append("\\lang").append(want.lang);
        if (w.rtl != want.rtl) sb.append(want.rtl ? "\\rtlch" : "\\ltrch");
        if (sb.length() > 0) control(sb.toString());
        dest.written = want.copy();
    }

    private void text(String text) {
        if (!display) return;
        beginText();
        StringBuilder sb = dest.text;
        if (dest.needSpace) sb.append(' ');
        escape(text, sb);
        // every control escape ends with its own delimiter
        dest.needSpace = false;
        dest.hasText = true;
    }

    static void escape(String text, StringBuilder sb) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}') sb.append('\\').append(c);
            else if (c == '\t') sb.append("\\tab ");
            else if (c == '\n') sb.append("\\line ");
            else if (c == '\u00a0') sb.append("\\~");
            else if (c >= 0x20 && c < 0x80) sb.append(c);
            else if (c >= 0x80) sb.append("\\u").append((int) (short) c).append('?');
        }
    }

    private boolean clipped(int x, int y) {
        // Only the run's starting point is tested, against an inclusive rectangle.
        return clip != null && (x < clip[0] || y < clip[1] || x > clip[0] + clip[2] || y > clip[1] + clip[3]);
    }

    /** Text and images outside the rectangle are left out; all zeros clears the clip. */
    public void setClip(int x, int y, int width, int height) {
        clip = x == 0 && y == 0 && width == 0 && height == 0 ? null : new int[]{x, y, width, height};
    }

    /** The layout box of the page: its origin and width map onto the page's usable area. */
    public void setPageBox(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        // Example: 9360 usable twips over a box 624 units wide gives 15 twips a unit. A width of 0
        // or less keeps the scale.
        if (width > 0) twipsPerUnit = usableWidth() / (float) width;
    }

    private float usableWidth() {
        // 9360 twips when no page size or margins are given.
        if (pageSize == null || margins == null) return 9360;
        // Landscape uses the page height as its width.
        return ((landscape ? pageSize.height : pageSize.width) - margins.left - margins.right) * 20;
    }

    private int twips(float units) {
        return Math.round(units * twipsPerUnit);
    }

    // ---- tables

    /**
     * One table row: cells with their widths, borders in borderColor (null: none); keepWithNext
     * keeps the row on the page of the next, !allowSplit keeps it in one piece, pageBreakBefore
     * starts it on a new page.
     */
    public void drawCells(RtfCell[] cells, RgbColor borderColor, boolean keepWithNext, boolean allowSplit, boolean pageBreakBefore) {
        if (!display || cells == null || cells.length == 0) return;
        flushPending();
        endParagraph();
        // No break before the first content, so a table at the start leaves no blank page.
        if (pageBreakBefore && !dest.isEmpty()) control("\\page");
        // Rows follow the nesting indent only, not list indents.
        int left = indentLevel * 720;
        control("\\trowd\\trgaph0\\trleft" + left);
        if (keepWithNext) control("\\trkeepfollow");
        if (!allowSplit) control("\\trkeep");
        boolean header = true;
        float fixed = 0;
        int free = 0;
        for (RtfCell cell : cells) {
            // \trhdr only when every cell is a header.
            header &= cell.header;
            if (cell.width > 0) fixed += twips(cell.width);
            else free++;
        }
        if (header) control("\\trhdr");
        // Free cells share what the fixed ones leave, at least 360 twips each: 9360 usable, 3000
        // fixed and 2 free cells give 3180 each.
        int share = free == 0 ? 0 : Math.max(360, Math.round((usableWidth() - left - fixed) / free));
        int border = borderColor == null ? 0 : colorIndex(borderColor);
        int x = left;
        for (RtfCell cell : cells) {
            if (border > 0) {
                for (String side : new String[]{"t", "l", "b", "r"}) {
                    control("\\clbrdr" + side + "\\brdrs\\brdrw10\\brdrcf" + border);
                }
            }
            x += cell.width > 0 ? twips(cell.width) : share;
            // \cellx is each cell's right edge, so x accumulates from the row's left.
            control("\\cellx" + x);
        }
        newline();
        for (RtfCell cell : cells) {
            control("\\pard\\intbl");
            // Marked open so the text does not start another \pard and lose \intbl.
            dest.paragraph = true;
            // A group per cell keeps its font and colour out of the next cell.
            openGroup();
            setFont(cell.font);
            if (cell.color != null) want.color = colorIndex(cell.color);
            boolean bold = want.bold;
            // Header cells are bold for their own text only; the previous bold is restored after.
            want.bold = bold || cell.header;
            writeText(cell.text);
            want.bold = bold;
            closeGroup();
            control("\\cell");
            newline();
        }
        control("\\row");
        newline();
        // \row ended the table paragraph.
        dest.paragraph = false;
        dest.hasText = false;
    }

    /** A cell of a grid: cells of one row collect until a new row or the block's end. */
    public void drawCell(int row, int column, BlockModel.Item item) {
        // A different row number writes the pending row first.
        if (row != gridRow) flushGrid();
        gridRow = row;
        while (gridItems.size() <= column) gridItems.add(null);
        // Skipped columns stay null and become empty cells of shared width.
        gridItems.set(column, item);
    }

    private void flushGrid() {
        if (gridItems.isEmpty()) return;
        RtfCell[] cells = new RtfCell[gridItems.size()];
        for (int i = 0; i < cells.length; i++) {
            BlockModel.Item item = gridItems.get(i);
            cells[i] = item == null ? new RtfCell("", 0) : new RtfCell(item.text, item.width);
        }
        gridItems.clear();
        gridRow = -1;
        // Grid rows get no borders, may split and force no page break.
        drawCells(cells, null, false, true, false);
    }

    // ---- images

    /**
     * The image at its location, loaded through the FileCache, shown at (x, y) with the given
     * size in layout units (0 or less: its pixel size). PNG goes in as \pngblip, JPEG as
     * \jpegblip, other formats ImageIO reads are turned into PNG; with wmfImage the bytes are a
     * Windows metafile. A document made for WMF readers gets raster images as metafiles.
     */
    public void drawImage(CachedImage image, int x, int y, int width, int height, boolean wmfImage) throws ForcedTerminationException {
        if (image == null || image.location == null || !display || clipped(x, y) || fileCache == null) return;
        CacheItem item = fileCache.getItem(image.location, false);
        if (item == null || item.isNotFound()) return;
        byte[] data = item.getBytes();
        if (data == null || data.length == 0) return;
        String blip;
        int pw, ph;
        if (wmfImage) {
            blip = "\\wmetafile8";
            // u32 reads big-endian, u16 little-endian. The 22-byte placeable header is stripped
            // below; only the bytes after it go into the picture.
            boolean placeable = u32(data, 0) == 0xd7cdc69aL && data.length > 22;
            // the placeable header's bounding box, in its units per inch, taken at 96 pixels an inch
            int inch = placeable ? Math.max(1, u16(data, 14)) : 96;
            // Signed 16-bit box edges: a box 1440 wide at 1440 units an inch is 96 pixels.
            pw = placeable ? ((short) u16(data, 10) - (short) u16(data, 6)) * 96 / inch : width;
            ph = placeable ? ((short) u16(data, 12) - (short) u16(data, 8)) * 96 / inch : height;
            if (placeable) data = java.util.Arrays.copyOfRange(data, 22, data.length);
        } else {
            BufferedImage decoded = null;
            // PNG width and height are read big-endian at bytes 16 and 20, with no decoding.
            boolean png = data.length > 24 && u32(data, 0) == 0x89504e47L;
            boolean jpeg = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            if (png) {
                pw = (int) u32(data, 16);
                ph = (int) u32(data, 20);
            } else {
                decoded = read(data);
                if (decoded == null) return;
                pw = decoded.getWidth();
                ph = decoded.getHeight();
            }
            // For WMF readers every raster image is converted, PNG and JPEG included.
            if (wmf) {
                if (decoded == null) decoded = read(data);
                if (decoded == null) return;
                blip = "\\wmetafile8";
                data = WmfImage.fromImage(decoded);
            } else if (jpeg) {
                blip = "\\jpegblip";
            } else {
                blip = "\\pngblip";
                // Formats other than PNG and JPEG are re-encoded as PNG.
                if (!png) data = toPng(decoded);
            }
        }
        // 15 twips a pixel, i.e. 96 pixels an inch.
        int goalW = width > 0 ? twips(width) : pw * 15;
        int goalH = height > 0 ? twips(height) : ph * 15;
        // Formatting and paragraph start as for a text run.
        beginText();
        dest.text.append("{\\pict").append(blip).append("\\picw").append(pw).append("\\pich").append(ph)
                .append("\\picwgoal").append(goalW).append("\\pichgoal").append(goalH);
        newline();
        // Without a line break, a space ends the number of \pichgoal before the hex data.
        if (compactMode) dest.text.append(' ');
        char[] hex = "0123456789abcdef".toCharArray();
        for (int i = 0; i < data.length; i++) {
            // Two hex digits a byte, a line break after every 64 bytes.
            dest.text.append(hex[(data[i] >> 4) & 15]).append(hex[data[i] & 15]);
            if (i % 64 == 63) newline();
        }
        dest.text.append('}');
        dest.needSpace = false;
        dest.hasText = true;
    }

    private static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            // Unreadable data gives null, and drawImage then skips the image.
            return null;
        }
    }

    private static byte[] toPng(BufferedImage image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    // ---- output

    /** Writes the whole document to the stream the writer was made with. */
    public void writeDocument() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\\rtf1\\ansi\\ansicpg1252\\uc1\\deff0").append(rightToLeft ? "\\rtldoc" : "\\ltrdoc");
        newline(sb);
        sb.append("{\\fonttbl");
        for (int i = 0; i < fonts.size(); i++) {
            String lower = fonts.get(i).toLowerCase();
            // Families by name: mono or courier modern, times, georgia or a non-sans serif roman,
            // all others swiss.
            String family = lower.contains("mono") || lower.contains("courier") ? "\\fmodern"
                    : lower.contains("times") || lower.contains("georgia") || (lower.contains("serif") && !lower.contains("sans")) ? "\\froman" : "\\fswiss";
            sb.append("{\\f").append(i).append(family).append("\\fcharset0 ");
            escape(fonts.get(i), sb);
            sb.append(";}");
        }
        sb.append('}');
        newline(sb);
        sb.append("{\\colortbl;");
        for (Color c : colors) {
            sb.append("\\red").append(c.red).append("\\green").append(c.green).append("\\blue").append(c.blue).append(';');
        }
        sb.append('}');
        newline(sb);
        if (documentOptions != null && !documentOptions.isEmpty()) {
            sb.append("{\\info");
            for (Map.Entry<String, String> e : documentOptions.entrySet()) {
                String key = e.getKey().toLowerCase();
                // Only these info fields are written; "description" becomes \doccomm and null
                // values are skipped.
                String word = key.equals("description") ? "doccomm" : key;
                if (e.getValue() == null || !(word.equals("title") || word.equals("subject") || word.equals("author")
                        || word.equals("keywords") || word.equals("doccomm") || word.equals("company"))) continue;
                sb.append("{\\").append(word).append(' ');
                escape(e.getValue(), sb);
                sb.append('}');
            }
            sb.append('}');
            newline(sb);
        }
        if (outputOptions != null) {
            for (Map.Entry<String, String> e : outputOptions.entrySet()) {
                sb.append("{\\*\\docvar {");
                escape(e.getKey(), sb);
                sb.append("}{");
                // A null value is written as "null".
                escape(String.valueOf(e.getValue()), sb);
                sb.append("}}");
            }
        }
        // the page is always written: indents and cell widths are measured against its usable width
        if (pageSize != null && margins != null) {
            int w = Math.round(pageSize.width * 20), h = Math.round(pageSize.height * 20);
            sb.append("\\paperw").append(landscape ? h : w).append("\\paperh").append(landscape ? w : h)
                    .append("\\margl").append(Math.round(margins.left * 20)).append("\\margr").append(Math.round(margins.right * 20))
                    .append("\\margt").append(Math.round(margins.top * 20)).append("\\margb").append(Math.round(margins.bottom * 20))
                    .append(landscape ? "\\landscape" : "").append(noSettings ? "" : "\\widowctrl");
            newline(sb);
        }
        boolean facing = headers[0] != null || headers[2] != null;
        if (facing) sb.append("\\facingp");
        sb.append("\\sectd");
        // Left and right slots become separate headers and footers only with \facingp; otherwise
        // both use plain \header or \footer.
        String[] names = {facing ? "headerl" : "header", facing ? "headerr" : "header", facing ? "footerl" : "footer", facing ? "footerr" : "footer"};
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] == null) continue;
            sb.append("{\\").append(names[i]).append(' ').append(headers[i].text);
            appendClosing(sb, headers[i]);
            sb.append('}');
            newline(sb);
        }
        sb.append(body.text);
        appendClosing(sb, body);
        sb.append('}');
        try {
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void appendClosing(StringBuilder sb, Destination d) {
        // One '}' for each group left open in a destination that was never closed.
        for (int i = 0; i < d.groups.size(); i++) sb.append('}');
    }

    private void newline(StringBuilder sb) {
        if (!compactMode) sb.append('\n');
    }
}
