/*
 * Tests SVG rendering, attribute parsing, text along paths and text whitespace handling. DEJAVU is
 * the font factory given to the renderer: it records each request in the static requests list and
 * loads DejaVu Sans from a fixed system path, so these tests need that font file. painted lists
 * only nearly opaque pixels, and the render tests count them by color and position to check where
 * text was drawn.
 */
package com.melvatro.svg.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

import com.melvatro.html.doc.elements.TextFormatter;

class SvgTest {
    /**
     * Static and appended to by every DEJAVU call, so a test checking it clears it before
     * rendering.
     */
    static final List<String> requests = new ArrayList<String>();

    static final FontFactory DEJAVU = (g2, family, size, style, weight, text, isSVG12) -> {
        requests.add(family + "/" + size + "/" + weight + "/" + text);
        try {
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
            // A null size falls back to 16.
            return g2.getFontMetrics(font.deriveFont(size != null? size: 16f));
        } catch (Exception e) {
            // A missing or unreadable font file fails the calling test through this unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    };

    static Element svg(String html) {
        // Wrapping the markup in a body lets Jsoup parse the svg as an ordinary element.
        return Jsoup.parse("<body>" + html + "</body>").selectFirst("svg");
    }

    /** Painted pixels as {x, y, rgb}. */
    static List<int[]> painted(BufferedImage img) {
        List<int[]> list = new ArrayList<int[]>();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) >>> 24) > 200) list.add(new int[] {x, y, img.getRGB(x, y) & 0xffffff});
        return list;
    }

    @Test
    void textIsDrawnInItsFillWhereItStands() {
        requests.clear();
        BufferedImage img = SvgRenderer.render(svg("<svg width='200' height='60' viewBox='0 0 100 30'>"
            + "<g fill='blue' font-family='serif'><text x='5' y='20' font-size='15' style='fill: #f00'>\n  HH "
            + "<tspan fill='rgb(0,100%,0)' font-weight='bold'> II</tspan></text></g>"
            + "<defs><text x='0' y='20'>hidden</text></defs></svg>"), DEJAVU);
        // The viewBox is 100 by 30 in a 200 by 60 image, so user units are scaled by 2.
        assertEquals(200, img.getWidth());
        assertEquals(60, img.getHeight());
        // Two requests only, so the text inside defs is not drawn; serif is inherited from the
        // group, whitespace collapses "\n  HH " to " HH ", and the weight is bold only for the
        // tspan.
        assertEquals(List.of("serif/15.0/null/ HH ", "serif/15.0/bold/ II"), requests);
        int red = 0, green = 0;
        for (int[] p : painted(img)) {
            // font size 15 at scale 2: glyphs from x 10, between y 40 - 22 and the baseline y 40
            assertTrue(p[0] >= 9 && p[1] >= 16 && p[1] <= 41, p[0] + "," + p[1]);
            // The style fill red overrides the group's blue; rgb(0,100%,0) makes the tspan pure
            // green, drawn after the red text.
            if (p[2] == 0xff0000) { red++; assertTrue(p[0] < 60, "red at " + p[0]); }
            if (p[2] == 0x00ff00) { green++; assertTrue(p[0] > 60, "green at " + p[0]); }
        }
        assertTrue(red > 100 && green > 50, red + " red, " + green + " green");
    }

    @Test
    void textPathFollowsTheCurve() {
        BufferedImage img = SvgRenderer.render(svg("<svg width='300' height='200'>"
            + "<defs><path id='curve' d='M 20 150 Q 150 -50 280 150'/></defs>"
            + "<text font-size='20' fill='#000080' text-anchor='middle'><textPath xlink:href='#curve'>"
            + "Along the curved <tspan>path</tspan></textPath></text></svg>"), DEJAVU);
        // The curve passes x 40 near y 124 and peaks at (150, 50); a straight baseline would not.
        float[] sumY = new float[2];
        int[] count = new int[2];
        for (int[] p : painted(img)) {
            // Shifting out the blue byte must leave 0, and the blue value must exceed 100,
            // matching #000080 (128) with only its own color.
            assertTrue(p[2] >> 8 == 0 && p[2] > 100, "fill " + Integer.toHexString(p[2]));
            // Band 0 holds x 30 to 49 and band 1 holds x 140 to 159; other pixels count in
            // neither.
            int band = p[0] >= 30 && p[0] < 50? 0: p[0] >= 140 && p[0] < 160? 1: -1;
            if (band >= 0) { sumY[band] += p[1]; count[band]++; }
        }
        assertTrue(count[0] > 20 && count[1] > 20);
        assertEquals(115, sumY[0] / count[0], 20);
        assertEquals(42, sumY[1] / count[1], 12);
    }

    @Test
    void pathDataAbsoluteAndRelative() {
        // After z the relative m starts from the closed subpath's start 10, 10, giving 15, 15, and
        // the extra "5 0" is a relative lineto to 20, 15; the S with a single pair adds no
        // segment.
        SvgElement path = new SvgElement(svg("<svg><path d='M10 10h20v20H10zm5 5 5 0c0 5 5 5 5 0q5-5 10 0L50,50 S 1 1'/></svg>")
            .selectFirst("path"), null);
        StringBuilder sb = new StringBuilder();
        float[] c = new float[6];
        for (PathIterator it = path.toPath().getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // Moves and lines fill 2 coordinates, quads 4, cubics 6 and a close none.
            int n = type == PathIterator.SEG_CUBICTO? 6: type == PathIterator.SEG_QUADTO? 4: type == PathIterator.SEG_CLOSE? 0: 2;
            sb.append(type);
            for (int i = 0; i < n; i++) sb.append(' ').append((int)c[i]);
            sb.append(';');
        }
        // The cubic from 20, 15 with c 0 5 5 5 5 0 gives 20 20, 25 20, 25 15; the quad then gives
        // 30 10, 35 15.
        assertEquals("0 10 10;1 30 10;1 30 30;1 10 30;4;0 15 15;1 20 15;3 20 20 25 20 25 15;2 30 10 35 15;1 50 50;", sb.toString());
    }

    @Test
    void attributeValues() {
        Element root = svg("<svg color='#0000ff'><g id='g' fill='currentColor' stroke='#abc' x='1e1 3' "
            + "font-size='2em' style='stroke: rgb(255, 0, 50%); width: 50%' height='12pt' r='3mm' y='oops'/></svg>");
        SvgElement g = new SvgElement(root.selectFirst("g"), new SvgElement(root, null));
        // currentColor takes the color attribute of the parent svg.
        assertEquals(new Color(0, 0, 255), g.getColor("fill", null));
        // The style stroke overrides the attribute, and 50% of 255 rounds to 128.
        assertEquals(new Color(255, 0, 128), g.getColor("stroke", null));
        assertNull(g.getColor("none-such", null));
        // Each digit of the three-digit form is doubled, so #456 is #445566.
        assertEquals(new Color(0x445566), SvgElement.parseColor("#456"));
        assertNull(SvgElement.parseColor("none"));
        // Only the first number of "1e1 3" is read, as 10; "oops" gives null.
        assertEquals(10f, g.getFloat("x"));
        assertNull(g.getFloat("y"));
        // 2em against a base of 10 is 20; with no base it is 32, so 16 per em.
        assertEquals(20f, g.getLength("font-size", 10f));
        assertEquals(32f, g.getLength("font-size", null));
        // The width comes from the style, and a percentage with no base gives null.
        assertEquals(50f, g.getLength("width", 100f));
        assertNull(g.getLength("width", null));
        // 12pt is 12 * 96 / 72 = 16, and 3mm is 3 * 96 / 25.4 = 11.34.
        assertEquals(16f, g.getLength("height", null), 1e-4);
        assertEquals(11.34f, g.getLength("r", null), 0.01);
    }

    @Test
    void textOnPathStretchAndFormatting() {
        java.awt.FontMetrics fm = DEJAVU.getFontMetrics(new BufferedImage(1, 1, 2).createGraphics(), null, 10f, null, null, "", false);
        Shape line = new Line2D.Float(0, 0, 200, 0);
        // true stretches "ab" along the 200-long line; false keeps its natural width.
        assertTrue(new TextOnPathStroke("ab", fm, true).createStrokedShape(line).getBounds2D().getWidth() > 80);
        assertTrue(new TextOnPathStroke("ab", fm, false).createStrokedShape(line).getBounds2D().getWidth() < 20);
        // a start offset inside the line's one segment starts the text there
        assertEquals(100, new TextOnPathStroke("ab", fm, false, 100, 0).createStrokedShape(line).getBounds2D().getMinX(), 2);
        // Runs of whitespace collapse to one space and the soft hyphen is removed; the first flag
        // keeps the line break, and both flags false leave the whitespace as it is.
        assertEquals("a bc d", TextFormatter.format("a \n\t b\u00ADc  d", false, true));
        assertEquals("a\nbc d", TextFormatter.format("a \n\t b\u00ADc  d", true, true));
        assertEquals("a \n\t bc  d", TextFormatter.format("a \n\t b\u00ADc  d", false, false));
    }
}
