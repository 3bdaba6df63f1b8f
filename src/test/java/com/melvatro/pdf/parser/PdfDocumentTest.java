/*
 * Tests PdfDocument reading and writing on small hand-made files: pdf() lays out numbered objects
 * with a classic xref table, sampleObjects() supplies a fixed two-page file, stamp() a one-page
 * overlay, built() a file from the builder, and qpdf rewrites these with object streams or
 * linearization. Every read goes through open(), which calls prepareDocument(false) before pages,
 * outline, info or permissions are queried. The tests then merge, stamp, encrypt, remove pages
 * from or scale documents, write them back and check the output through qpdf's exit code and by
 * reopening it.
 */
package com.melvatro.pdf.parser;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontInfo;
import com.melvatro.pdf.builder.FontResource;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.obj.PdfArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class PdfDocumentTest {

    @TempDir
    Path dir;

    /** A file with an xref table; objects are numbered from 1, /Root 1 0 R, /Info 2 0 R. */
    static byte[] pdf(String... objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before each object is written, so it points at its "n 0 obj"
            // line; the 9-byte header puts object 1 at offset 9.
            offsets.add(out.size());
            // Object numbers are array index plus one, so a caller's objects[4] is object 5; the
            // trailer always names 1 as Root and 2 as Info.
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) {
            // Each entry is a 10-digit offset, a 5-digit generation and "n" with a two-character
            // end of line, 20 bytes in all, as an xref table needs; entry 0 is the free-list head.
            sb.append(String.format("%010d 00000 n \n", off));
        }
        // /Size counts the free entry too, and startxref gives the byte offset of the xref
        // keyword.
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 2 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    static String stream(String dict, String data) {
        // /Length is the char count, which equals the byte count because pdf() writes ISO-8859-1,
        // one byte per char; the newline before endstream is not counted.
        return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    static String flate(String data) {
        // The deflated bytes go through an ISO-8859-1 string and back unchanged, so binary data
        // survives being embedded in the object text.
        return stream("/Filter /FlateDecode", new String(PdfUtil.deflate(data.getBytes(StandardCharsets.ISO_8859_1)),
                StandardCharsets.ISO_8859_1));
    }

    /** Two pages, two outline items, a link on page 1 to page 2, metadata. */
    static byte[] sample() {
        return pdf(sampleObjects());
    }

    static String[] sampleObjects() {
        String page = "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 12 0 R >> >> ";
        // Page one (object 4) has compressed contents and a link, page two (5) plain contents in
        // an array, the link (13) reaches page two through the indirect destination 14, item Two's
        // title is a UTF-16BE hex string, and the Author string mixes escaped parentheses with
        // octal \101, which is 65, the letter A.
        return new String[]{"<< /Type /Catalog /Pages 3 0 R /Outlines 6 0 R /Metadata 9 0 R >>",
                "<< /Title (Sample) /Author (Ann \\(A\\)\\101) >>",
                "<< /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 >>",
                page + "/Contents 10 0 R /Annots [13 0 R] >>",
                page + "/Contents [11 0 R] >>",
                "<< /Type /Outlines /First 7 0 R /Last 8 0 R /Count 2 >>",
                "<< /Title (One) /Parent 6 0 R /Next 8 0 R /Dest [4 0 R /Fit] >>",
                "<< /Title <FEFF00540077006F> /Parent 6 0 R /Prev 7 0 R /Dest [5 0 R /Fit] >>",
                stream("/Type /Metadata /Subtype /XML", "<x:xmpmeta>meta</x:xmpmeta>"),
                flate("BT /F1 24 Tf 72 700 Td (Page one) Tj ET"),
                stream("", "BT /F1 24 Tf 72 700 Td (Page two) Tj ET"),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Type /Annot /Subtype /Link /Rect [0 0 99 99] /A << /S /GoTo /D 14 0 R >> >>",
                "[5 0 R /Fit]"};
    }

    /** A one-page stamp: "(text) Tj" in font F1 with the given resources, and a link. */
    static PdfDocument stamp(String resources, String text) throws IOException {
        // The resources dictionary is inserted verbatim, so a test can pass a malformed one; the
        // content shows the text in F1, which well-formed resources map to object 6.
        return open(pdf("<< /Type /Catalog /Pages 3 0 R >>", "<< >>",
                "<< /Type /Pages /Kids [4 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] /Contents 5 0 R /Resources " + resources
                        + " /Annots [7 0 R] >>",
                stream("", "BT /F1 40 Tf 100 100 Td (" + text + ") Tj ET"),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
                "<< /Type /Annot /Subtype /Link /Rect [0 0 9 9] /A << /S /URI /URI (http://example.org) >> >>"));
    }

    /** Two pages made with the builder: text in an embedded font, outline items, a title. */
    static byte[] built() throws IOException {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        FontResource font = doc.getFont(new FontInfo(Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))));
        for (int n = 1; n <= 2; n++) {
            PdfPage page = doc.prepareNextPage(PageSize.A4, new PageMargins(36, 36, 36, 36), false, 1, 0, 0, 0);
            page.beginPaint(false, false);
            page.setFont(font, 14);
            page.showText(0, 20, "Built " + n);
            page.endPaint();
            doc.addOutlineItem("Built " + n, 1, page, 0);
        }
        doc.setInfoEntry("Title", "Built");
        return write(doc);
    }

    /** The same file rewritten with object streams and an xref stream. */
    byte[] objectStreams(byte[] pdf) throws Exception {
        File in = write(pdf);
        File out = dir.resolve("os.pdf").toFile();
        assertEquals(0, qpdf("--object-streams=generate", in.getPath(), out.getPath()));
        byte[] result = Files.readAllBytes(out.toPath());
        // Checking for /ObjStm makes sure qpdf really produced object streams, so the test cannot
        // pass on a classic file.
        assertTrue(new String(result, StandardCharsets.ISO_8859_1).contains("/ObjStm"));
        return result;
    }

    File write(byte[] data) throws IOException {
        File f = Files.createTempFile(dir, "t", ".pdf").toFile();
        Files.write(f.toPath(), data);
        return f;
    }

    static int qpdf(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("qpdf"));
        cmd.addAll(Arrays.asList(args));
        // Output is discarded and only the exit code returned, leaving each test to decide what
        // status it expects.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }

    static PdfDocument open(byte[] data) throws IOException {
        PdfDocument doc = new PdfDocument(data, null, "test");
        doc.prepareDocument(false);
        return doc;
    }

    static byte[] write(PdfDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }

    @Test
    void readsClassicAndObjectStreamFiles() throws Exception {
        // Each fixture is read twice, as written and as rewritten with object streams, and must
        // give the same results.
        for (byte[] data : List.of(sample(), objectStreams(sample()))) {
            PdfDocument doc = open(data);
            assertEquals(2, doc.getPageCount());
            assertTrue(doc.getPageText(0).contains("(Page one) Tj"));
            assertTrue(doc.getPageText(1).contains("(Page two) Tj"));
            assertEquals("One\nTwo\n", doc.getOutlineText());
            assertEquals("<x:xmpmeta>meta</x:xmpmeta>", doc.getMetadata());
            assertEquals("Ann (A)A", doc.getInfoValue("Author"));
            assertNull(doc.getInfoValue("Subject"));
            assertEquals(-1, doc.getPermissions());
        }
        for (byte[] data : List.of(built(), objectStreams(built()))) {
            PdfDocument doc = open(data);
            assertEquals(2, doc.getPageCount());
            assertTrue(doc.getPageText(1).contains(" Tf"));
            assertEquals("Built 1\nBuilt 2\n", doc.getOutlineText());
            assertEquals("Built", doc.getInfoValue("Title"));
        }
    }

    @Test
    void readsIncrementalUpdateThroughPrev() throws Exception {
        byte[] base = sample();
        String text = new String(base, StandardCharsets.ISO_8859_1);
        // The number after the last startxref is the offset of the older xref, used as /Prev so
        // objects the update does not replace are still found there.
        String prev = text.substring(text.lastIndexOf("startxref\n") + 10).trim().split("\n")[0];
        String obj7 = "7 0 obj\n<< /Title (Uno) /Parent 6 0 R /Next 8 0 R /Dest [4 0 R /Fit] >>\nendobj\n";
        String obj15 = "15 0 obj\n<< /Author (Bob) >>\nendobj\n";
        // All parts are ASCII, so char lengths are byte offsets: object 7 starts at base.length,
        // object 15 right after it, the new xref after both.
        int xref = base.length + obj7.length() + obj15.length();
        // Subsections 7 1 and 15 1 replace object 7 with the title Uno and add object 15 as the
        // new Info, which wins over the older trailer's.
        String update = obj7 + obj15 + "xref\n0 1\n0000000000 65535 f \n7 1\n" + String.format("%010d", base.length)
                + " 00000 n \n15 1\n" + String.format("%010d", base.length + obj7.length()) + " 00000 n \ntrailer\n"
                + "<< /Size 16 /Root 1 0 R /Info 15 0 R /Prev " + prev + " >>\nstartxref\n" + xref + "\n%%EOF\n";
        PdfDocument doc = open((text + update).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(2, doc.getPageCount());
        assertEquals("Uno\nTwo\n", doc.getOutlineText());
        assertEquals("Bob", doc.getInfoValue("Author"));
    }

    @Test
    void readsLinearizedFile() throws Exception {
        File out = dir.resolve("lin.pdf").toFile();
        assertEquals(0, qpdf("--linearize", "--object-streams=generate", write(sample()).getPath(), out.getPath()));
        PdfDocument doc = open(Files.readAllBytes(out.toPath()));
        // qpdf's linearized output has page index 0 as its first page; the plain sample has no
        // linearization, hence null.
        assertEquals(0, doc.getLinearization().getFirstPageNumber());
        assertEquals("One\nTwo\n", doc.getOutlineText());
        assertNull(open(sample()).getLinearization());
    }

    @Test
    void failsOnFileWithoutTrailer() {
        // With no xref, trailer or startxref the root cannot be found, so opening must fail.
        byte[] data = "%PDF-1.4\n1 0 obj\n<< >>\nendobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(PdfFatalException.class, () -> open(data));
    }

    @Test
    void mergesTwoDocuments() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The builder's two pages come first and the object-stream sample's two after, so page
        // index 3 is the sample's page two and the outlines follow the same order.
        PdfDocument.mergeDocuments(new ByteArrayInputStream(built()), new ByteArrayInputStream(objectStreams(sample())),
                out, "test");
        assertEquals(0, qpdf("--check", write(out.toByteArray()).getPath()));
        PdfDocument merged = open(out.toByteArray());
        assertEquals(4, merged.getPageCount());
        assertTrue(merged.getPageText(3).contains("(Page two) Tj"));
        assertEquals("Built 1\nBuilt 2\nOne\nTwo\n", merged.getOutlineText());
    }

    @Test
    void mergesSourceWithIndirectUriAndUnreadableObject() throws Exception {
        // copyOf pads to 15 entries so object 15 can be added; the catalog then refers to it as an
        // indirect URI dictionary.
        String[] objects = Arrays.copyOf(sampleObjects(), 15);
        objects[0] = objects[0].replace(">>", "/URI 15 0 R >>");
        objects[14] = "<< /Base (http://example.org/) >>";
        // object 9's header no longer matches its xref entry
        byte[] source = new String(pdf(objects), StandardCharsets.ISO_8859_1).replace("9 0 obj", "8 0 obj")
                .getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfDocument.mergeDocuments(new ByteArrayInputStream(built()), new ByteArrayInputStream(source), out, "test");
        assertEquals(4, open(out.toByteArray()).getPageCount());

        PdfDocument doc = open(built());
        PdfDocument appended = new PdfDocument(source, null, "test");
        // The same source, constructed but not prepared, is appended and written together with the
        // built document; the result must pass qpdf and have four pages.
        doc.appendDocument(appended, false);
        out.reset();
        doc.writeDocument(out, appended, false, null, -1);
        assertEquals(0, qpdf("--check", write(out.toByteArray()).getPath()));
        assertEquals(4, open(out.toByteArray()).getPageCount());
    }

    @Test
    void stampsOverlayWithAlpha() throws Exception {
        PdfDocument doc = open(objectStreams(sample()));
        PdfDocument stamp = stamp("<< /Font << /F1 6 0 R >> >>", "Stamp");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeOverlay(out, stamp, new boolean[]{true, true}, 128, false, null, -1);
        assertEquals(0, qpdf("--check", write(out.toByteArray()).getPath()));

        PdfDocument result = open(out.toByteArray());
        // the stamp's link joins the page's own link
        assertEquals(2, ((PdfArray) result.store.resolve(result.getPage(0).get("Annots"))).size());
        for (int i = 0; i < 2; i++) {
            String text = result.getPageText(i);
            // q, the page, Q, then the stamp in its alpha state with its font renamed
            assertTrue(text.matches("(?s)q\n.*\\(Page (one|two)\\) Tj ET.*Q\n/(\\d+-)Overlay-Set gs\n"
                    + "BT /\\2F1 40 Tf.*\\(Stamp\\) Tj ET\n/\\2Overlay-Reset gs\n"), text);
        }
    }

    @Test
    void stampsPageWithoutContentKeepingStampBytesAndFailsOnBadResource() throws Exception {
        String[] objects = sampleObjects();
        // objects[4] is object 5, page two, which loses its /Contents, so the stamp must supply
        // that page's only content.
        objects[4] = objects[4].replace("/Contents [11 0 R] ", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        open(pdf(objects)).writeOverlay(out, stamp("<< /Font << /F1 6 0 R >> >>", "Stamp \u00e9"),
                new boolean[]{true, true}, 255, false, null, -1);
        assertEquals(0, qpdf("--check", write(out.toByteArray()).getPath()));
        PdfDocument result = open(out.toByteArray());
        for (int i = 0; i < 2; i++) {
            // The é must come back as the same single byte, so stamp text is copied without
            // re-encoding.
            assertTrue(result.getPageText(i).contains("(Stamp \u00e9) Tj"), result.getPageText(i));
        }
        // An /ExtGState given as an array instead of a dictionary makes writeOverlay throw
        // IOException.
        assertThrows(IOException.class, () -> open(sample()).writeOverlay(new ByteArrayOutputStream(),
                stamp("<< /ExtGState [] >>", "Stamp"), new boolean[]{true, true}, 255, false, null, -1));
    }

    @Test
    void writesReadPagesInLabColourDocument() throws Exception {
        PdfDocument doc = open(sample());
        doc.labColor = true;
        assertEquals(0, qpdf("--check", write(write(doc)).getPath()));
    }

    @Test
    void encryptsWithPasswordAndPermissions() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        open(sample()).writeEncrypted(out, "secret", 4);
        File f = write(out.toByteArray());
        // qpdf --requires-password exits 0 when the file needs a password.
        assertEquals(0, qpdf("--requires-password", f.getPath()));
        assertNotEquals(0, qpdf("--password=wrong", "--check", f.getPath()));
        File plain = dir.resolve("plain.pdf").toFile();
        assertEquals(0, qpdf("--password=secret", "--decrypt", f.getPath(), plain.getPath()));
        assertEquals("One\nTwo\n", open(Files.readAllBytes(plain.toPath())).getOutlineText());
        // Without a password the project's parser cannot open this file and throws.
        assertThrows(PdfFatalException.class, () -> open(out.toByteArray()));

        // an empty user password: the file opens here, decrypted, with its permissions
        out.reset();
        open(sample()).writeEncrypted(out, "empty", 4);
        // Status 3, not the 0 above, shows qpdf opens this file without a password.
        assertEquals(3, qpdf("--requires-password", write(out.toByteArray()).getPath()));
        PdfDocument doc = open(out.toByteArray());
        assertEquals(0xFFFFF0C4, doc.getPermissions());
        assertTrue(doc.getPageText(0).contains("(Page one) Tj"));
        assertEquals("Ann (A)A", doc.getInfoValue("Author"));
    }

    @Test
    void removesPageWithOutlineItemsAndLinks() throws Exception {
        PdfDocument doc = open(objectStreams(sample()));
        // getPageNumberOf(2) returns 1 here and leaves one page; the outline item and the page-one
        // link that pointed to page two are gone, in memory and after writing.
        assertEquals(1, doc.getPageNumberOf(2));
        assertEquals(1, doc.getPageCount());
        assertEquals("One\n", doc.getOutlineText());
        byte[] data = write(doc);
        assertEquals(0, qpdf("--check", write(data).getPath()));
        PdfDocument reread = open(data);
        assertEquals(1, reread.getPageCount());
        assertEquals("One\n", reread.getOutlineText());
        assertEquals("[]", reread.getPage(0).get("Annots").toString());

        PdfDocument own = open(built());
        // On the built file the argument 1 leaves only the second page and its outline item.
        assertEquals(1, own.getPageNumberOf(1));
        assertEquals("Built 2\n", open(write(own)).getOutlineText());

        // an item with an action stays; once no item is left, the outline is empty
        String[] objects = sampleObjects();
        // objects[6] is object 7, item One; with a GoTo action to page one it survives removing
        // page two.
        objects[6] = objects[6].replace("/Dest [4 0 R /Fit]", "/A << /S /GoTo /D [4 0 R /Fit] >>");
        PdfDocument actions = open(pdf(objects));
        actions.getPageNumberOf(2);
        assertEquals("One\n", actions.getOutlineText());
        // objects is edited in place, so this case turns item One back into a direct destination,
        // now to page two, leaving no item that survives.
        objects[6] = objects[6].replace("/A << /S /GoTo /D [4 0 R /Fit] >>", "/Dest [5 0 R /Fit]");
        PdfDocument emptied = open(pdf(objects));
        emptied.getPageNumberOf(2);
        assertEquals("", emptied.getOutlineText());
        // a link whose destination is a direct array goes with its page
        objects[12] = objects[12].replace("/D 14 0 R", "/D [5 0 R /Fit]");
        PdfDocument direct = open(pdf(objects));
        direct.getPageNumberOf(2);
        assertEquals("[]", direct.getPage(0).get("Annots").toString());
    }

    @Test
    void scalesPagesWithBackground() throws Exception {
        PdfDocument doc = open(sample());
        // Halving 612 by 792 gives the MediaBox 306 by 396; the content first scales by 0.5, fills
        // the unscaled 612 by 792 in red, which the scale shrinks to the new box, then sets 0 0 0
        // rg before the page's own content.
        doc.scalePages(0.5, Color.RED, false);
        byte[] data = write(doc);
        assertEquals(0, qpdf("--check", write(data).getPath()));
        PdfDocument scaled = open(data);
        assertEquals("[0 0 306 396]", scaled.getPage(1).get("MediaBox").toString());
        assertTrue(scaled.getPageText(1).startsWith("0.5 0 0 0.5 0 0 cm\n1 0 0 rg\n0 0 612 792 re f\n0 0 0 rg\nBT"));

        // Text that sets no colour of its own is shown black on the background.
        File png = dir.resolve("page.png").toFile();
        // At 72 dpi one pixel is one point; -singlefile writes one file and adds .png to the given
        // root, hence the stripped extension.
        Process p = new ProcessBuilder("pdftoppm", "-r", "72", "-f", "1", "-l", "1", "-singlefile", "-png",
                write(data).getPath(), png.getPath().replace(".png", "")).start();
        assertEquals(0, p.waitFor());
        BufferedImage page = ImageIO.read(png);
        // Pixel 5,5 lies in a corner away from the text, so it shows the background.
        Color background = new Color(page.getRGB(5, 5));
        boolean dark = false;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                Color c = new Color(page.getRGB(x, y));
                // Any pixel with all three channels below 80 counts as dark text.
                dark |= c.getRed() < 80 && c.getGreen() < 80 && c.getBlue() < 80;
            }
        }
        assertEquals(Color.RED, background);
        assertTrue(dark, "text pixels are black");
    }
}
