/*
 * Builds PDFs directly with PdfDocumentBuilder, without any HTML layout, and checks the bytes with
 * qpdf, pdftotext and the project's own parser. Pages come from prepareNextPage, content is
 * written between beginPaint and endPaint, and fonts, outline items, templates, annotations,
 * patterns and images are registered on the builder or a page before write serializes them all.
 * dejaVu() is also used by PdfPageTextTest.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontInfo;
import com.melvatro.fonts.Glyph;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.PatternSource;
import com.melvatro.html.doc.util.ElementBox;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfString;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfDocumentBuilderTest {

    static FontInfo dejaVu() throws IOException {
        // Reads a TrueType font from a fixed system path, so these tests need that font file
        // installed.
        return new FontInfo(Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")));
    }

    static String run(Path dir, String... command) throws Exception {
        // Runs in dir so tools can be given bare file names; the exit code must be 0, with the
        // merged output as failure message.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void buildsDocumentThatQpdfAcceptsAndPdftotextReads(@TempDir Path dir) throws Exception {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        FontResource font = doc.getFont(dejaVu());
        PatternSource gradient = new PatternSource(new Color(255, 0, 0), new Color(0, 0, 255),
                new GradientPoint(100, 170), new GradientPoint(200, 170));
        BufferedImage picture = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(1, 1, 0x80ff0000);
        // Each of the two pages gets a level 1 and a level 2 outline item; the expected outline
        // text shows level 2 indented by two spaces under its chapter.
        for (int n = 1; n <= 2; n++) {
            PdfPage page = doc.prepareNextPage(PageSize.A4, new PageMargins(36, 36, 36, 36), false, 1, 0, 0, 0);
            page.beginPaint(false, false);
            page.setFont(font, 14);
            page.showText(0, 20, "Hello AVATAR page " + n);
            // The accented letters and the euro sign must come back from pdftotext, so the
            // embedded font has to map its codes back to Unicode.
            page.showText(0, 40, "Ünïcödé €");
            page.endPaint();
            doc.addOutlineItem("Chapter " + n, 1, page, 0);
            doc.addOutlineItem("Section " + n + ".1", 2, page, 20);
        }
        PdfPage second = doc.getPage(1);
        // The 50 by 20 template fills itself green; the page draws it by its resource name T1
        // inside q and Q with a move to 300,300, and the parser later finds /T1 Do in that page's
        // content.
        PdfTemplate template = doc.createTemplate("T1", 50, 20);
        template.appendContent("0 1 0 rg 0 0 50 20 re f\n");
        second.addXObject(null, template.id, template.resourceName);
        second.appendContent("q 1 0 0 1 300 300 cm /T1 Do Q\n");
        PdfAnnotation link = new PdfAnnotation(second, "Link", new ElementBox(0, 0, 100, 20));
        PdfDictionary action = new PdfDictionary(doc.store);
        action.put("S", new PdfName("URI"));
        action.put("URI", new PdfString("https://example.org/"));
        link.put("A", action);
        second.addAnnotation(link);
        PdfPage page = doc.getPage(0);
        page.addSquareAnnotation(new ElementBox(0, 60, 100, 40), "a square");
        page.addFileAttachment("note.txt", "a file", new ElementBox(120, 60, 16, 16),
                "attached".getBytes(StandardCharsets.US_ASCII));
        // The gradient's two points lie within the 200 by 100 area at 0,120 that the pattern is
        // registered for and that the content below fills.
        page.addGradientPattern("G1", gradient, 0, 120, 200, 100);
        PdfImage image = new PdfImage(doc.store, picture, "Im1");
        page.addXObject(image, image.id, image.resourceName);
        page.addImagePattern("P1", new ImagePattern(doc.store, picture, "Im2"), 0, 240, 100, 100);
        // A second paint block on the first page; its content refers to the resource names G1, P1
        // and Im1 registered above, so those names must match.
        page.beginPaint(false, false);
        page.appendContent("/Pattern cs /G1 scn 0 120 200 100 re f\n/Pattern cs /P1 scn 0 240 100 100 re f\n"
                + "q 40 0 0 20 220 120 cm /Im1 Do Q\n");
        page.endPaint();
        WatermarkAnnotation watermark = new WatermarkAnnotation(doc.store, PageSize.A4, 1, false, 100, 400, 30,
                1, true, true, doc);
        watermark.beginPaint(false, false);
        watermark.appendContent("0 0 1 RG 0 0 m 200 0 l S\n");
        watermark.endPaint();
        // finish() is called after endPaint and before the watermark is added to the page.
        watermark.finish();
        page.addAnnotation(watermark);

        Path file = dir.resolve("built.pdf");
        // The stream is closed before qpdf reads the file.
        try (var out = Files.newOutputStream(file)) {
            doc.write(out);
        }
        run(dir, "qpdf", "--check", "built.pdf");
        String text = run(dir, "pdftotext", "built.pdf", "-");
        assertTrue(text.contains("Hello AVATAR page 1") && text.contains("Hello AVATAR page 2"), text);
        assertTrue(text.contains("Ünïcödé €"), text);

        PdfDocument read = new PdfDocument(Files.readAllBytes(file), null, "test");
        read.prepareDocument(false);
        assertEquals(2, read.getPageCount());
        assertTrue(read.getPageText(1).contains("/T1 Do"));
        assertEquals("Chapter 1\n  Section 1.1\nChapter 2\n  Section 2.1\n", read.getOutlineText());
    }

    @Test
    void type0FontCoversEveryCodeAndNamesCffOutlines() throws Exception {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        Type0FontWriter font = (Type0FontWriter) doc.getFont(dejaVu());
        PdfPage page = doc.prepareNextPage(PageSize.A4, new PageMargins(36, 36, 36, 36), false, 1, 0, 0, 0);
        page.beginPaint(false, false);
        page.setFont(font, 14);
        page.showText(0, 20, "A\u20ac");
        page.endPaint();
        HashMap<Integer, Glyph> glyphs = font.fontInfo.collectGlyphs(true);
        String cmap = new String(font.createToUnicodeCMap(doc.store, glyphs).data, StandardCharsets.ISO_8859_1);
        // The ToUnicode CMap declares one two-byte code space from 0000 to FFFF, covering every
        // code the font writer can emit.
        assertTrue(cmap.contains("begincodespacerange\n<0000><FFFF>\n"), cmap);
        // Marking the font file as CFF switches the descendant font's subtype to CIDFontType0.
        font.fontInfo.fontFile.cff = true;
        assertEquals("/CIDFontType0", font.createCIDFont(doc.store, null, glyphs).get("Subtype").toString());
    }

    @Test
    void fileAttachmentWithoutBoxHasNoRect() throws Exception {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        PdfPage page = doc.prepareNextPage(PageSize.A4, new PageMargins(36, 36, 36, 36), false, 1, 0, 0, 0);
        // With a null description and box, the annotation still gets its file specification FS but
        // no Rect.
        page.addFileAttachment("note.txt", null, null, new byte[]{1});
        PdfDictionary annot = (PdfDictionary) doc.store.resolve(page.getAnnotations().get(0));
        assertNotNull(annot.get("FS"));
        assertNull(annot.get("Rect"));
    }
}
