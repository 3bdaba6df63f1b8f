/*
 * Renders HTML through MELVATRO into PDF bytes and checks the result two ways: with the project's
 * PdfDocument parser, and with the qpdf and pdftotext command-line tools, which run() starts and
 * fails the test on when they exit nonzero. The helpers pages(), eachWordOnce() and links() each
 * render, write the bytes into the per-test temporary directory and turn that file into page texts
 * or a sorted list of link targets. Each PdfDocument gets the bytes and then
 * prepareDocument(false) before any page, text or outline query.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.pdf.parser.PdfDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfRenderTargetTest {
    @TempDir
    Path dir;

    private static String run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stderr is merged into this stream, and all output is read before waitFor so a talkative
        // tool cannot stall on a full pipe; the same text becomes the failure message when the
        // exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void rendersAStyledDocumentOfThreePagesWithLinksBookmarksTablesShadowsAndSvg() throws Exception {
        StringBuilder para = new StringBuilder("<p>");
        // Eighty sentences make a paragraph long enough that three copies of it, at the 20px size
        // the style sets, spread the document over at least three pages.
        for (int i = 0; i < 80; i++) para.append("Sentence ").append(i).append(" of a paragraph that fills lines. ");
        para.append("</p>");
        String html = "<html><head><title>Report</title><link rel='stylesheet' href='s.css'>"
                + "<style>p { font-size: 20px }</style></head><body>"
                + "<h1>Alpha chapter</h1><p>Intro with <b>bold</b>, <i>italic</i>, <span class='red'>red</span> and "
                + "<a href='http://example.com/x'>a link</a>.</p>"
                + "<table style='width:50%'><tr><td colspan='2'>Spanning cell</td></tr>"
                + "<tr><td style='width:30%'>Left</td><td>Right</td></tr></table>"
                + "<div style='position:absolute;left:700px;top:5px'>Corner note</div>"
                + "<div style='box-shadow:5px 5px 0 #888;opacity:0.4;width:200px'>Shadowed</div>"
                + "<svg width='200' height='60'><text x='10' y='35'>Vector text</text></svg>"
                + para + "<h2>Beta chapter</h2>" + para + "<h3>Gamma chapter</h3>" + para
                + "<p>Final words</p></body></html>";
        // The stylesheet is written before rendering because the link's relative href resolves
        // against the URL of doc.html, so both files must sit in the same directory.
        Files.writeString(dir.resolve("s.css"), "h1, h2, h3 { color: #006600 } .red { color: red }");
        Path source = dir.resolve("doc.html");
        Files.writeString(source, html);
        MELVATRO melvatro = new MELVATRO();
        melvatro.setBookmarks(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        melvatro.render(new URL[]{source.toUri().toURL()}, out);
        Path pdf = dir.resolve("doc.pdf");
        Files.write(pdf, out.toByteArray());

        run("qpdf", "--check", pdf.toString());
        String text = run("pdftotext", pdf.toString(), "-");
        // Each string must start after the start of the one before: if "Alpha chapter" is at 0,
        // the intro is searched for from index 1, and a string not found gives -1, which is never
        // greater than the last position.
        String[] order = {"Alpha chapter", "Intro with bold, italic, red and a link.", "Spanning cell", "Left",
                "Shadowed", "Sentence 79", "Beta chapter", "Gamma chapter", "Final words"};
        int at = -1;
        for (String s : order) {
            int next = text.indexOf(s, at + 1);
            assertTrue(next > at, s + " after the text before it:\n" + text);
            at = next;
        }
        // The absolutely placed note has no fixed place in the extracted reading order, so only
        // its presence is checked.
        assertTrue(text.contains("Corner note"), text);

        PdfDocument document = new PdfDocument(out.toByteArray(), null, "test");
        document.prepareDocument(false);
        assertTrue(document.getPageCount() >= 3, "pages: " + document.getPageCount());
        String outline = document.getOutlineText();
        assertTrue(outline.matches("(?s).*Alpha chapter.*Beta chapter.*Gamma chapter.*"), outline);

        Path plain = dir.resolve("plain.pdf");
        // The qdf rewrite with object streams off leaves every object uncompressed, and ISO-8859-1
        // maps each byte to one char, so binary stream data cannot break the string search.
        run("qpdf", "--qdf", "--object-streams=disable", pdf.toString(), plain.toString());
        String objects = new String(Files.readAllBytes(plain), StandardCharsets.ISO_8859_1);
        assertTrue(objects.contains("/URI (http://example.com/x)"), "link annotation");
        // The 0.4 from opacity:0.4 must appear as a fill alpha /ca in a graphics state.
        assertTrue(objects.matches("(?s).*/ca 0\\.4.*"), "opacity state");
        assertTrue(objects.contains("/Subtype /Type0"), "embedded Type0 fonts");
        // The two alternatives accept /Height 60 before or after /Subtype /Image, since dictionary
        // key order is not fixed; 60 is the svg's height attribute.
        assertTrue(objects.matches("(?s).*/Height 60.*/Subtype /Image.*|.*/Subtype /Image.*/Height 60.*"), "inline svg image");
    }

    /** Renders the body 800 px wide and returns the text of each page. */
    private String[] pages(String body) throws Exception {
        MELVATRO melvatro = new MELVATRO();
        melvatro.setHtmlWidth(800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        melvatro.render(new Reader[]{new StringReader("<html><body>" + body + "</body></html>")}, out, null);
        Path pdf = Files.write(dir.resolve("pages.pdf"), out.toByteArray());
        // pdftotext ends each page with a form feed, so splitting on it gives one entry per page;
        // split drops the empty string after the last one.
        return run("pdftotext", pdf.toString(), "-").split("\f");
    }

    @Test
    void aUnitTallerThanItsTopMovesWholeToTheNextPageACellTallerThanAPageBreaksInsideAndNoTextIsLost() throws Exception {
        StringBuilder body = new StringBuilder();
        // Numbers start at 10 so every word in this body has two digits and none is a prefix of
        // another, which keeps the once-only check in eachWordOnce exact.
        for (int i = 10; i < 25; i++) body.append("<p>Para").append(i).append("</p>");
        body.append("<table><tr><td>");
        for (int i = 10; i < 54; i++) body.append("CellLine").append(i).append("<br>");
        body.append("</td></tr></table>");
        for (int i = 10; i < 19; i++) body.append("<p>After").append(i).append("</p>");
        String[] pages = eachWordOnce(body.toString());
        // The 44-line cell must not be split under the fifteen paragraphs of the first page: the
        // second page has to begin with its first line and still hold its last one.
        assertTrue(pages[1].trim().startsWith("CellLine10") && pages[1].contains("CellLine53"), pages[1]);

        // A nested cell of 140 lines is taller than a page and must break inside; eachWordOnce
        // checks that no line, the side cell or the following paragraph is dropped or repeated
        // across the break.
        StringBuilder over = new StringBuilder("<table><tr><td><table><tr><td>");
        for (int i = 100; i < 240; i++) over.append("CellLine").append(i).append("<br>");
        over.append("</td></tr></table></td><td>SideCell</td></tr></table><p>AfterTable</p>");
        eachWordOnce(over.toString());
    }

    /** Renders the body, checks that each of its words is in the PDF once and returns the pages. */
    private String[] eachWordOnce(String body) throws Exception {
        String[] pages = pages(body);
        // Pages are joined with a space so the last word of one page and the first of the next
        // cannot run together into a new word.
        String all = String.join(" ", pages);
        // Tags become spaces, leaving the body's words; indexOf equal to lastIndexOf allows at
        // most one occurrence, and the contains check then rules out zero, where both are -1.
        for (String word : body.replaceAll("<[^>]+>", " ").trim().split("\\s+")) {
            assertEquals(all.indexOf(word), all.lastIndexOf(word), word + " once in:\n" + all);
            assertTrue(all.contains(word), word + " in:\n" + all);
        }
        return pages;
    }

    @Test
    void aPageShowsNeitherTheBoxThatStartsTheNextNorLosesABlockPlacedBelowTheFlow() throws Exception {
        MELVATRO melvatro = new MELVATRO();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        melvatro.render(new Reader[]{new StringReader("<p>First</p><div style='page-break-before:always;"
                + "background-color:#ffcc00'>Second</div><div style='position:absolute;top:400px'>Placed</div>")}, out, null);
        PdfDocument document = new PdfDocument(out.toByteArray(), null, "test");
        document.prepareDocument(false);
        assertEquals(2, document.getPageCount());
        // The #ffcc00 background is the fill operator 1 0.8 0 rg (255, 204 and 0 each divided by
        // 255); it must be on the second page only, so the first page paints no part of the box
        // that starts the next.
        assertTrue(!document.getPageText(0).contains("1 0.8 0 rg"), document.getPageText(0));
        assertTrue(document.getPageText(1).contains("1 0.8 0 rg"), document.getPageText(1));
        Path pdf = Files.write(dir.resolve("placed.pdf"), out.toByteArray());
        // The -f 2 -l 2 options limit pdftotext to the second page, where the absolutely placed
        // block is expected.
        assertTrue(run("pdftotext", "-f", "2", "-l", "2", pdf.toString(), "-").contains("Placed"));
    }

    /** Renders the files into one PDF and lists its links, sorted: "page N" for a GoTo, else the URI. */
    private List<String> links(Path... sources) throws Exception {
        URL[] urls = new URL[sources.length];
        for (int i = 0; i < sources.length; i++) urls[i] = sources[i].toUri().toURL();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MELVATRO().render(urls, out);
        Path pdf = Files.write(dir.resolve("links.pdf"), out.toByteArray());
        Path plain = dir.resolve("links-qdf.pdf");
        // qdf mode writes a "%% Page N" comment before each page object, which the first pattern
        // uses to map the rewritten object number to its 1-based page number.
        run("qpdf", "--qdf", "--object-streams=disable", pdf.toString(), plain.toString());
        String objects = new String(Files.readAllBytes(plain), StandardCharsets.ISO_8859_1);
        Map<String, String> pages = new HashMap<>();
        Matcher page = Pattern.compile("%% Page (\\d+)\n%% Original object ID: \\d+ 0\n(\\d+) 0 obj").matcher(objects);
        while (page.find()) pages.put(page.group(2), page.group(1));
        List<String> links = new ArrayList<>();
        // The first alternative captures the page object a GoTo destination array points to, the
        // second the text of a URI; a null group 1 means the match was a URI.
        Matcher link = Pattern.compile("/D \\[\\s+(\\d+) 0 R|/URI \\((.*)\\)").matcher(objects);
        while (link.find()) links.add(link.group(1) != null ? "page " + pages.get(link.group(1)) : link.group(2));
        assertTrue(objects.contains("/Dests"), "named destinations");
        Collections.sort(links);
        return links;
    }

    @Test
    void linksToNamesAndIdsGoToTheirPagesAndEachSourceKeepsItsBase() throws Exception {
        Path first = Files.writeString(dir.resolve("doc.html"), "<p><a href='#two'>id</a> <a href='doc.html#three'>name</a></p>"
                + "<h2 id='two' style='page-break-before:always'>Two</h2>"
                + "<p style='page-break-before:always'>x <a name='three'>Three</a> <a href='http://example.com/'>out</a></p>");
        Files.createDirectories(dir.resolve("sub"));
        Path second = Files.writeString(dir.resolve("sub/second.html"), "<p><a href='sibling.html'>sibling</a></p>");
        String sibling = dir.resolve("sub/sibling.html").toUri().toURL().toString();
        // Against sub/, sibling.html resolves to a file URL; sorted, that file: string precedes
        // http:, and both precede "page 2" for the id two and "page 3" for the name three, also
        // reached through doc.html#three.
        assertEquals(List.of(sibling, "http://example.com/", "page 2", "page 3"), links(first, second));
        // a source with no URL of its own: a link to a name of another file does not throw
        new MELVATRO().render(new Reader[]{new StringReader("<p id='x'><a href='other.html#x'>o</a></p>")},
                new ByteArrayOutputStream(), null);

        // With ids no longer used as destinations, the #two link stays a URI of the file URL plus
        // #two while the name still goes to page 3; the property is JVM-wide, so finally clears it
        // for later tests.
        System.setProperty("melvatro.ids.as.destinations", "false");
        try {
            assertEquals(List.of(first.toUri().toURL() + "#two", "http://example.com/", "page 3"), links(first));
        } finally {
            System.clearProperty("melvatro.ids.as.destinations");
        }
    }
}
