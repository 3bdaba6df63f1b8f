/*
 * End-to-end tests of MELVATRO's render entry points. PDF output is turned back into text with the
 * external pdftotext tool and checked page by page. RTF output from RtfRenderTarget is read as
 * ISO-8859-1 and matched by substring or regular expression for fonts, paragraphs, cell widths,
 * document info and pictures. A missing URL source must fail with the file's name in the message.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.html.doc.render.to.OutputTarget;
import com.melvatro.html.doc.render.to.RtfRenderTarget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MELVATROTest {

    @TempDir
    Path dir;

    /**
     * Writes the PDF into the temporary folder and runs pdftotext with the given options, such as
     * -f and -l for a page range. The trailing "-" sends the text to standard output, pdftotext
     * must be on the PATH, and the test fails unless it exits with 0.
     */
    private String pdfText(byte[] pdf, String... options) throws Exception {
        Path file = Files.write(dir.resolve("out.pdf"), pdf);
        String[] command = new String[options.length + 3];
        command[0] = "pdftotext";
        System.arraycopy(options, 0, command, 1, options.length);
        command[options.length + 1] = file.toString();
        command[options.length + 2] = "-";
        Process process = new ProcessBuilder(command).start();
        // The output is read to its end before waitFor, so the child can't block on a full pipe.
        String text = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, process.waitFor());
        return text;
    }

    @Test
    void readersGoIntoOneDocumentEachFromANewPage() throws Exception {
        // The print media rule hides class p, so "hidden" must be missing from the output.
        Files.writeString(dir.resolve("s.css"), "@media print { .p { display: none } }");
        MELVATRO melvatro = new MELVATRO();
        melvatro.setHtmlWidth(800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both readers render into one document; the base URL is the temporary folder, so the
        // relative s.css link resolves to the file written above.
        melvatro.render(new Reader[] {
                new StringReader("<html><head><title>Two</title><link rel=stylesheet href=s.css></head>"
                        + "<body><p>First source</p><p class=p>hidden</p></body></html>"),
                new StringReader("<p>Second source</p><div style='position:absolute;top:10px'>Placed</div>")},
                out, dir.toUri().toURL());
        String first = pdfText(out.toByteArray(), "-f", "1", "-l", "1");
        assertTrue(first.contains("First source") && !first.contains("Second") && !first.contains("hidden")
                && !first.contains("Placed"), first);
        // an absolute block of a later source is placed on that source's first page
        String second = pdfText(out.toByteArray(), "-f", "2", "-l", "2");
        assertTrue(second.contains("Second source") && second.contains("Placed"), second);
    }

    @Test
    void anotherOutputTargetWritesItsFormat() throws Exception {
        MELVATRO melvatro = new MELVATRO();
        // Setting this target switches the whole render from the default PDF to RTF.
        melvatro.setOutputTarget(new RtfRenderTarget(0, "rtf", "doc", new Vector<StatusMessage>()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x1 PNG made in memory becomes the img's data URI, so picw2 and pich1 are expected
        // back.
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        melvatro.render(new Reader[] {new StringReader("<h1>Rich</h1><p>Plain <b>bold</b> <i>slanted</i> <a href=x.html>"
                + "the link</a>" + " words".repeat(40) + " end</p><table style='width:100%'><tr><td>Cell A</td>"
                + "<td style='width:60%'>Cell B</td></tr></table><p>After</p><p><img width=120 src='data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "'></p>")}, out, null);
        // ISO-8859-1 maps each byte to one char, so the RTF can be searched as text byte for byte.
        String rtf = out.toString("ISO-8859-1");
        assertTrue(rtf.startsWith("{\\rtf1") && rtf.endsWith("}"), rtf);
        // the page all widths are measured against (A4, 36pt margins), written with no page settings too
        assertTrue(rtf.contains("\\paperw11900\\paperh16840\\margl720"), rtf);
        // the h1 in bold at its 32px in points (32 * 523 / 1024 = 16.3), the <p>'s lines as one paragraph
        // with the bold and italic runs and the link text
        assertTrue(rtf.contains("\\fs33\\b\\cf1 Rich\\par"), rtf);
        // The pattern fixes the run order: bold, italic, the link in its own colour number, then
        // forty " words" and " end" before a single \par.
        assertTrue(rtf.matches("(?s).*Plain\\\\b  bold\\\\b0\\\\i  slanted\\\\i0\\\\cf\\d  the link\\\\cf1 ( words){40} end\\\\par.*"), rtf);
        // then one table row of two cells, the second 60% wide
        Matcher row = Pattern.compile("\\\\trowd.*\\\\cellx(\\d+)\\\\cellx(\\d+)\\s*\\\\pard\\\\intbl\\{Cell A\\}\\\\cell\\s*"
                + "\\\\pard\\\\intbl\\{Cell B\\}\\\\cell\\s*\\\\row\\s*\\\\pard.* After\\\\par").matcher(rtf);
        // The table row must come after the paragraph's end.
        assertTrue(row.find() && rtf.indexOf(" end\\par") < row.start(), rtf);
        int a = Integer.parseInt(row.group(1)), b = Integer.parseInt(row.group(2));
        // With a the first cell's right edge and b the second's, (b - a) / b is the second cell's
        // share of the row; 0.02 allows for rounding.
        assertEquals(0.6, (b - a) / (double) b, 0.02, row.group());
        // the image in its own paragraph after that, its PNG data as it came
        assertTrue(rtf.indexOf("{\\pict\\pngblip\\picw2\\pich1") > rtf.indexOf(" After\\par"), rtf);
    }

    /**
     * Renders one HTML string with no base URL, into the given target or the default PDF output
     * when target is null, and returns the bytes as ISO-8859-1 text.
     */
    private String render(String html, OutputTarget target) throws Exception {
        MELVATRO melvatro = new MELVATRO();
        if (target != null) melvatro.setOutputTarget(target);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        melvatro.render(new Reader[] {new StringReader(html)}, out, null);
        return out.toString("ISO-8859-1");
    }

    @Test
    void tableCellsAfterAHeadingHaveTheirOwnFont() throws Exception {
        String rtf = render("<h2>Head</h2><table><tr><td style='color:#c00000'>Cell</td></tr></table>",
                new RtfRenderTarget(0, "rtf", "doc", new Vector<StatusMessage>()));
        // the h2's 24px in bold, the cell's 16px (16 * 523 / 1024 = 8.2pt) not bold in its colour
        assertTrue(rtf.contains("\\fs25\\b\\cf1 Head\\par"), rtf);
        assertTrue(rtf.contains("\\pard\\intbl{\\fs16\\b0\\cf2 Cell}\\cell"), rtf);
    }

    @Test
    void headMetaTagsReachTheDocumentInfo() throws Exception {
        String head = "<head><meta name=Author content='Ann'><meta name=description content='About'>"
                + "<meta name=keywords content='k1, k2'></head><p>x</p>";
        String rtf = render(head, new RtfRenderTarget(0, "rtf", "doc", new Vector<StatusMessage>()));
        // Only the first line opening with {\info is searched; if there is none, the whole RTF is
        // used so the failure message still shows it.
        String info = rtf.lines().filter(line -> line.startsWith("{\\info")).findFirst().orElse(rtf);
        assertTrue(info.contains("{\\author Ann}") && info.contains(" About}") && info.contains("{\\keywords k1, k2}"), info);
        // The same meta tags in the default output give a PDF Author entry.
        assertTrue(render(head, null).contains("/Author (Ann)"));
    }

    @Test
    void missingUrlNamesTheSource() throws Exception {
        URL missing = dir.resolve("missing.html").toUri().toURL();
        // The URL overload must throw FileNotFoundException with the file's name in its message.
        Exception e = assertThrows(FileNotFoundException.class,
                () -> new MELVATRO().render(new URL[] {missing}, new ByteArrayOutputStream()));
        assertTrue(e.getMessage().contains("missing.html"));
    }
}
