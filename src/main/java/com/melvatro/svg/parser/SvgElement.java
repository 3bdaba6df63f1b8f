package com.melvatro.svg.parser;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

import com.melvatro.css.StyleSheetParser;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.util.Length;

/**
 * One element of an inline SVG. Properties come from its style="" attribute, then from its
 * presentation attributes (names are matched without regard to case, as the HTML parser
 * lower-cases them).
 */
public class SvgElement {
    public Element element;
    public SvgElement parent;
    public String tag;
    private LinkedHashMap<String, String> styleProperties;

    private static final Pattern NUMBER = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)");
    private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|" + NUMBER.pattern());

    public SvgElement(Element element, SvgElement parent) {
        this.element = element;
        this.parent = parent;
        this.tag = element.normalName();
        this.styleProperties = StyleSheetParser.parseDeclarations(element.attr("style"));
    }

    /** The trimmed value, or null when it is neither in style="" nor an attribute. */
    public String getString(String attr) {
        // style="" wins over the attribute. Declaration keys are looked up in lower case.
        String value = styleProperties.get(attr.toLowerCase());
        if (value == null && element.hasAttr(attr))
            value = element.attr(attr);
        return value == null? null: value.trim();
    }

    public Float getFloat(String attr) {
        return getLength(attr, null);
    }

    /**
     * A length in user units (px); em, ex and % are relative to base (em and ex to 16 when base is
     * null, % to nothing). For a list ("10 20 30") the first value counts. Null when absent or not
     * a length.
     */
    public Float getLength(String attr, Float base) {
        String value = getString(attr);
        if (value == null)
            return null;
        // Only the first entry of a space- or comma-separated list is read.
        Length length = Length.parse(value.split("[\\s,]+")[0]);
        // A percentage with no base yields null, not 0.
        if (Float.isNaN(length.getValue()) || !length.isFixed() && !(length.isPercent() && base != null))
            return null;
        // With no base, percentages resolve against 0 and em/ex against 16.
        return length.resolve(base != null? base: 0, base != null? base: 16);
    }

    /** Null when absent, "none" or not understood; currentColor takes the inherited "color". */
    public Color getColor(String attr, SvgContext ctx) {
        String value = getString(attr);
        if (value == null)
            return null;
        if (value.equalsIgnoreCase("currentColor")) {
            // The search starts at this element, so its own "color" wins over any ancestor's. With
            // none up to the root, the result is black.
            for (SvgElement e = this; e != null; e = e.parent)
                if (e.getString("color") != null)
                    return parseColor(e.getString("color"));
            return Color.BLACK;
        }
        return parseColor(value);
    }

    /** A CSS colour as the HTML side reads it (HtmlDocument.colorLookup); null when not understood. */
    static Color parseColor(String value) {
        com.melvatro.html.doc.Color c = HtmlDocument.colorLookup(value);
        return c == null? null: new Color(c.red, c.green, c.blue);
    }

    /**
     * The path of a "d" attribute: M, L, H, V, C, Q and Z, absolute (upper case) and relative
     * (lower case), with repeated operands. Drawing stops at the first command not understood, as
     * SVG renders a path up to its first error.
     */
    public Path2D.Float toPath() {
        Path2D.Float path = new Path2D.Float();
        ArrayList<String> tokens = new ArrayList<String>();
        // A missing "d" gives an empty path.
        Matcher m = PATH_TOKEN.matcher(getString("d") == null? "": getString("d"));
        while (m.find())
            tokens.add(m.group());
        char cmd = 0;
        float x = 0, y = 0, startX = 0, startY = 0;
        float[] a = new float[6];
        int i = 0;
        while (i < tokens.size()) {
            String t = tokens.get(i);
            boolean letter = Character.isLetter(t.charAt(0));
            if (letter) {
                cmd = t.charAt(0);
                i++;
            } else if (cmd == 'M' || cmd == 'm') {
                // Extra operand pairs after M or m are lines of the same case, so "M 0 0 10 10"
                // draws a line to (10, 10).
                cmd = cmd == 'M'? 'L': 'l'; // operands after a move are lines
            }
            char c = Character.toUpperCase(cmd);
            // A path must begin with a move. Any other first command draws nothing.
            if (c != 'M' && path.getCurrentPoint() == null)
                break;
            if (c == 'Z') {
                // A number following Z with no new command ends the path.
                if (!letter)
                    break;
                path.closePath();
                x = startX;
                y = startY;
                continue;
            }
            int n = c == 'H' || c == 'V'? 1: c == 'M' || c == 'L'? 2: c == 'Q'? 4: c == 'C'? 6: -1;
            // An unknown command or too few remaining tokens stops drawing, and segments already
            // added are kept.
            if (n < 0 || i + n > tokens.size())
                break;
            for (int k = 0; k < n; k++) {
                String operand = tokens.get(i + k);
                // A letter in an operand slot ends parsing, keeping what was drawn.
                if (Character.isLetter(operand.charAt(0)))
                    return path;
                // Relative operands, control points included, add the point reached before this
                // segment. x and y change only in the switch below, after all operands are read.
                // For example, from (10, 20), "l 5 5" gives lineTo(15, 25).
                boolean relative = cmd != c;
                // H reads only x and V only y. Other commands alternate x, y.
                boolean isX = c == 'H' || (c != 'V' && k % 2 == 0);
                a[k] = Float.parseFloat(operand) + (relative? (isX? x: y): 0);
            }
            i += n;
            switch (c) {
                case 'M': path.moveTo(startX = x = a[0], startY = y = a[1]); break;
                case 'L': path.lineTo(x = a[0], y = a[1]); break;
                case 'H': path.lineTo(x = a[0], y); break;
                case 'V': path.lineTo(x, y = a[0]); break;
                case 'Q': path.quadTo(a[0], a[1], x = a[2], y = a[3]); break;
                default: path.curveTo(a[0], a[1], a[2], a[3], x = a[4], y = a[5]);
            }
        }
        return path;
    }
}
