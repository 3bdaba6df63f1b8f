/*
 * Lays out small HTML bodies through the whole pipeline and checks the box tree's geometry and the
 * PDF content that a page render writes. The pipeline is style resolution,
 * PdfRenderTarget.renderRoot, and a PdfRenderer writing to a PdfDocumentBuilder. Each layout call
 * builds a new DocumentContext and PdfRenderer but reuses the static FontCache and this instance's
 * target and builder. renderer is replaced on each call, so a test that renders uses the renderer
 * from its last layout. all gathers boxes of one type in pre-order, which lets tests pick the
 * first table, cell or line by index.
 */
package com.melvatro.html.doc.render;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.StyleResolver;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.PdfRenderTarget;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.render.to.Position;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LayoutTest {
    /**
     * Shared by all tests in the class, so fonts are loaded once.
     */
    private static final FontCache FONTS = new FontCache(new FileCache((short) 8));
    private final PdfRenderTarget target = new PdfRenderTarget();
    private final PdfDocumentBuilder pdf = new PdfDocumentBuilder("test", FONTS);
    private PdfRenderer renderer;
    @TempDir
    Path dir;

    /** Lays the body out 600 units wide; pages are pageHeight tall. */
    private Node layout(String body, float pageHeight) throws IOException {
        DocumentContext document = new DocumentContext(FONTS);
        document.setStyleResolver(new StyleResolver(document, 600));
        Element root = Element.build(Jsoup.parse("<html><body style='margin:0'>" + body + "</body></html>").child(0));
        document.getStyleResolver().resolve(root, null, false);
        document.setRootElement(root);
        // Pages 600 wide and pageHeight tall with zero margins, matching the 600 given to the
        // StyleResolver.
        renderer = new PdfRenderer(null, target, pdf, 600, pageHeight, new PageMargins(0, 0, 0, 0), 1, false, null);
        target.root = target.renderRoot(root, false, null, null, new Position(), renderer, document);
        return target.root;
    }

    private static <T> List<T> all(Node node, Class<T> type, List<T> found) {
        // Follows each child list through next links and recurses into every child, so nested
        // boxes are found in document order.
        for (Node n = node.getChild(); n != null; n = n.next) {
            if (type.isInstance(n)) found.add(type.cast(n));
            all(n, type, found);
        }
        return found;
    }

    @Test
    void tableColumnsTakePercentWidthsAndSpanningCellsTheirColumns() throws IOException {
        // 25% and 50% of 400 make columns 100 and 200, and 100 is left for the third; the column
        // edges fall at 100, 300 and 400.
        Node root = layout("<table style='width:400px;border-spacing:0'><tr><td colspan='2'>wide</td><td>c</td></tr>"
                + "<tr><td style='width:25%'>a</td><td style='width:50%'>b</td><td>c</td></tr></table>", 1000);
        TableBox table = all(root, TableBox.class, new ArrayList<>()).get(0);
        assertEquals(400, table.width, 0.5);
        assertEquals(100, table.getColumnPosition(1), 0.5);
        assertEquals(300, table.getColumnPosition(2), 0.5);
        assertEquals(400, table.getColumnPosition(3), 0.5);
        TableCell wide = all(root, TableCell.class, new ArrayList<>()).get(0);
        assertEquals(2, wide.getColSpan());
        // The cell spanning two columns gets 100 + 200.
        assertEquals(300, wide.width, 0.5);

        // an empty spanning cell's percent over empty columns, whose minimum widths are all 0, is shared equally
        root = layout("<table style='width:400px;border-spacing:0'><tr><td style='padding:0'>c</td>"
                + "<td colspan='2' style='width:50%;padding:0'></td></tr><tr><td>c</td><td style='padding:0'></td>"
                + "<td style='padding:0'></td></tr></table>", 1000);
        table = all(root, TableBox.class, new ArrayList<>()).get(0);
        // The 50% span is 200 shared equally, 100 per empty column; the first column takes the
        // other 200, which puts the edges at 200, 300 and 400.
        assertEquals(200, table.getColumnPosition(1), 0.5);
        assertEquals(300, table.getColumnPosition(2), 0.5);
        assertEquals(400, table.getColumnPosition(3), 0.5);

        // the simpler TableColumnLayout reads the first row's cells of a table with more rows than columns
        root = layout("<table style='width:400px'><tr><td style='width:20%'>a</td><td>b</td></tr><tr><td>c</td><td>d</td></tr>"
                + "<tr><td>e</td><td>f</td></tr></table>", 1000);
        table = all(root, TableBox.class, new ArrayList<>()).get(0);
        // There is no assertion: this only checks that TableColumnLayout can lay out a table with
        // more rows than columns without throwing.
        new TableColumnLayout(table).layout(400);
    }

    @Test
    void absoluteBlockIsPlacedByLeftAndTopOutsideTheFlow() throws IOException {
        Node root = layout("<div style='position:absolute;left:30px;top:40px;width:50px'>abs</div>"
                + "<p style='margin:0'>flow</p>", 1000);
        AbsoluteBlock block = all(root, AbsoluteBlock.class, new ArrayList<>()).get(0);
        assertEquals(30, block.getLeft());
        assertEquals(40, block.getTop());
        assertEquals(50, block.child.width, 0.5);
        LineBox flow = all(root, LineBox.class, new ArrayList<>()).stream()
                .filter(l -> l.toString().contains("flow")).findFirst().get();
        // The paragraph's line starts at y 0, so the absolute block takes no space in the flow.
        assertEquals(0, flow.getAbsoluteY(), 0.01);
    }

    @Test
    void absoluteBlockIsPlacedByRightAndBottomFromItsContainingBlocksEdges() throws IOException {
        Node root = layout("<div style='position:relative;width:400px;height:200px;border:2px solid black'>"
                + "<div style='position:absolute;right:10px;bottom:20px;width:50px;height:30px;margin:5px'>br</div></div>", 1000);
        AbsoluteBlock block = all(root, AbsoluteBlock.class, new ArrayList<>()).get(0);
        // inside the 400 x 200 padding box: the margin box's right and bottom edges 10 and 20 from its edges
        assertEquals(400 - 10 - 5 - 50 - 5, block.getLeft());
        assertEquals(200 - 20 - 5 - 30 - 5, block.getTop());
        // the padding box starts inside the 2px border
        assertEquals(2 + 5, block.child.x, 0.01);
        assertEquals(2 + 5, block.child.y, 0.01);
    }

    @Test
    void shadowIsPaintedUnderAndBesideTheBoxWithTheElementsOpacity() throws IOException {
        // Offset (4, 6), no blur, spread 2, on a 100 × 50 box at half opacity.
        Node root = layout("<div style='box-shadow:4px 6px 0 2px #ff0000;opacity:0.5;width:100px;height:50px'>s</div>", 1000);
        OpacityBox box = all(root, OpacityBox.class, new ArrayList<>()).get(0);
        assertEquals(50, box.height, 0.5);
        renderer.startPage(1, new PageSize(600, 1000), 0, 1000);
        root.render();
        renderer.endPage();
        String content = pdf.getPage(0).getContentText();
        // The opacity is applied through the /GS1 graphics state, which has to come before the
        // shadow and the text.
        int group = content.indexOf("/GS1 gs");
        assertTrue(group > 0, content);
        // box at (0, 0) 100 x 50; shadow offset (4, 6), spread 2 on each side, painted first and only
        // below and right of the box, which its text then lies over
        assertTrue(content.substring(group).matches("(?s)/GS1 gs\n1 0 0 rg\n2 50 104 8 re f\n1 0 0 rg\n100 4 6 46 re f\nQ.*BT.*"), content);
        assertTrue(content.indexOf("BT") > group, content);
    }

    @Test
    void sourceLineBreaksBetweenBlocksAreWhiteSpaceAndMarginsCollapse() throws IOException {
        // The newline inside the second paragraph becomes a space, so each paragraph is one line,
        // and the newline between blocks makes no line of its own.
        Node root = layout("<p style='margin:10px 0'>a</p>\n<p style='margin:10px 0'>b\nc</p><p style='margin:10px 0'>d</p>", 1000);
        List<LineBox> lines = all(root, LineBox.class, new ArrayList<>());
        assertEquals(3, lines.size());
        // Equal spacing shows the 10px margins collapse the same way with and without source
        // whitespace between the blocks.
        assertEquals(lines.get(2).getTop() - lines.get(1).getTop(), lines.get(1).getTop() - lines.get(0).getTop());
    }

    @Test
    void pagesBreakBeforeLinesThatDoNotFitAndAtForcedBreaks() throws IOException {
        StringBuilder text = new StringBuilder();
        // Forty words in a 100px-wide paragraph give many lines over 100-unit pages.
        for (int i = 0; i < 40; i++) text.append("word").append(i).append(' ');
        Node root = layout("<p style='margin:0;width:100px'>" + text + "</p><p style='page-break-before:always'>next</p>", 100);
        target.renderPages(1, 1, null, 0, root.getHeight(), 1, true, true, renderer);
        renderer.sortEntries(true);
        List<Integer> breaks = new ArrayList<>();
        // Each sorted entry's position is where a page ends in layout coordinates.
        for (RenderTarget.SortEntry e : renderer.entries) breaks.add(e.getPosition());
        List<Integer> tops = new ArrayList<>();
        for (LineBox line : all(root, LineBox.class, new ArrayList<>())) tops.add(line.getTop());
        // The +1 lets the strict lower bound below accept a page that is exactly one line short.
        int lineHeight = tops.get(1) - tops.get(0) + 1;
        int top = 0;
        // the last two are the forced break and the end of the document
        for (int b : breaks.subList(0, breaks.size() - 2)) {
            assertTrue(tops.contains(b), "break at a line top: " + b);
            // A page holds at most 100 and is short by less than one line, so no further line
            // could have fit.
            assertTrue(b - top <= 100 && b - top > 100 - lineHeight, "page filled: " + top + ".." + b);
            top = b;
        }
        // The last line is "next", and its top must be a break because of page-break-before.
        assertTrue(breaks.contains(tops.get(tops.size() - 1)), "forced break before 'next'");
        assertEquals(root.getHeight(), breaks.get(breaks.size() - 1));
    }

    @Test
    void imagesStandInTheirLineAtTheirSizeAndArePaintedThroughTheRenderer() throws IOException {
        File png = dir.resolve("p.png").toFile();
        // A 40 × 20 source image, so its aspect ratio is 2:1.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        String src = png.toURI().toString();
        // Five images: 120×60 given; height 10 gives width 20; width 80 gives height 40; no size
        // gives 40×20; a missing file keeps its 50×5 attributes.
        Node root = layout("<p style='margin:0'>Before <img src='" + src + "' width='120' height='60'> after <img src='"
                + src + "' height='10'><img src='" + src + "' style='width:80px'><img src='" + src + "'>"
                + "<img src='missing.png' width='50' height='5'> end</p>", 1000);
        List<LineBox> lines = all(root, LineBox.class, new ArrayList<>());
        assertEquals(1, lines.size());
        LineBox line = lines.get(0);
        List<String> sizes = new ArrayList<>();
        for (LineBox.Piece p : line.pieces) {
            if (p.run.image != null) sizes.add(Math.round(p.run.image.width) + "x" + Math.round(p.run.image.height));
        }
        // both given; height only and width only keep the aspect ratio; neither is its own size
        assertEquals(List.of("120x60", "20x10", "80x40", "40x20", "50x5"), sizes);
        // The 60-tall image sits on the baseline, so the baseline is at least 60 down; piece 1,
        // the first image, starts after the "Before " text piece.
        assertTrue(line.baseline >= 60 && line.pieces.get(1).x > line.pieces.get(0).width, line.pieces.get(1).x + "");
        renderer.startPage(1, new PageSize(600, 1000), 0, 1000);
        root.render();
        renderer.endPage();
        String content = pdf.getPage(0).getContentText();
        // the first image's bottom on the baseline; the missing one is not drawn
        assertTrue(content.contains("q 120 0 0 -60 " + Math.round(line.pieces.get(1).x) + " " + Math.round(line.baseline)
                + " cm /Im1 Do Q"), content);
        // Only four images are drawn: the missing file gets a box in the line but no Do.
        assertEquals(4, content.split(" Do Q").length - 1, content);
    }
}
