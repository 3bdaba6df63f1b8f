/*
 * Tests RtfWriter by driving its layout calls the way a renderer would and then searching the
 * finished RTF for expected control words. writer builds a writer for A4 with a layout box 600
 * units wide, and document calls finish and then writeDocument, checks the header and checks that
 * the braces form one group closing on the last character. Layout positions become twips through
 * the unit in writer: 60 units make 1046, 120 make 2092 and 600 make 10460. The tests rely on the
 * order of their calls, since paragraphs, table rows and frames are closed by later calls or by
 * finish.
 */
package com.melvatro.rtf;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontSpec;
import com.melvatro.html.doc.BlockModel;
import com.melvatro.html.doc.RgbColor;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RtfWriterTest {

    /**
     * Every writer in a test writes here; the image test calls reset before building a second
     * document.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private RtfWriter writer(boolean wmf) {
        // A4 with 36pt margins; the layout is 600 units wide, so a unit is 523/600 pt
        RtfWriter w = new RtfWriter(out, 11, new PageSize(595, 842), new PageMargins(36, 36, 36, 36), false, false, wmf, new FileCache((short) 0));
        // A4 595 by 842 pt shows as \paperw11900\paperh16840 and the 36 pt margin as \margl720,
        // twenty twips a point; 30 units are 30 * 523 / 600 = 26.15 pt, or 523 twips.
        w.setPageBox(0, 0, 600, 800);
        return w;
    }

    private String document(RtfWriter w) {
        // finish runs first so open paragraphs and groups are closed before the document is
        // assembled.
        w.finish();
        w.writeDocument();
        String rtf = out.toString(StandardCharsets.US_ASCII);
        assertTrue(rtf.startsWith("{\\rtf1\\ansi"), rtf);
        int depth = 0;
        for (int i = 0; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            // Skipping the character after a backslash keeps escaped braces such as \{ out of the
            // count; a closing brace may only bring the depth to zero at the very last character.
            if (c == '\\') i++;
            else if (c == '{') depth++;
            else if (c == '}') assertTrue(--depth >= 0 && (depth > 0 || i == rtf.length() - 1), "group closed early at " + i + ": " + rtf);
        }
        assertEquals(0, depth, rtf);
        return rtf;
    }

    /** Drives the writer the way RtfRenderer does for a heading, a paragraph and a table row. */
    @Test
    void writesFormattedParagraphsAndTableRow() {
        RtfWriter w = writer(false);
        Map<String, String> info = new LinkedHashMap<>();
        // The braces in the value must come out escaped, and the producer key must not appear in
        // the info group.
        info.put("author", "Ann {B}");
        info.put("producer", "not an info field");
        w.setDocumentOptions(info);
        // The first family in the list is used and gets the swiss class, as \f1, while Times New
        // Roman sits at \f0.
        w.setFont(new FontSpec("\"Liberation Sans\", sans-serif", 16, true, false));
        // Red enters the color table first, so it becomes \cf1, and the black set later becomes
        // \cf2.
        w.setTextColor(new RgbColor(255, 0, 0));
        w.drawString("Title", 0, 20);
        w.setFont(new FontSpec("serif", 11, false, true));
        w.setTextColor(new RgbColor(0, 0, 0));
        // A first-line indent of 30 units comes out as \fi523.
        w.addParagraph(true, 30, false);
        w.writeText("Body ");
        w.endSpan();
        w.writeText("plain");
        // 200 units end the first cell at 200 * 523 / 600 * 20 = 3486.7, so \cellx3487; the width
        // 0 of the second cell runs it to the right edge at 10460.
        RtfCell head = new RtfCell("Name", 200);
        head.header = true;
        RtfCell value = new RtfCell("Value", 0);
        // The black border color is the second color table entry, so it appears as \brdrcf2.
        w.drawCells(new RtfCell[]{head, value}, new RgbColor(0, 0, 0), false, false, false);
        w.writeText("after");
        String rtf = document(w);

        assertTrue(rtf.contains("{\\fonttbl{\\f0\\froman\\fcharset0 Times New Roman;}{\\f1\\fswiss\\fcharset0 Liberation Sans;}}"), rtf);
        assertTrue(rtf.contains("{\\colortbl;\\red255\\green0\\blue0;\\red0\\green0\\blue0;}"), rtf);
        assertTrue(rtf.contains("{\\info{\\author Ann \\{B\\}}}"), rtf);
        assertTrue(rtf.contains("\\paperw11900\\paperh16840\\margl720"), rtf);
        assertTrue(rtf.contains("\\f1\\fs32\\b\\cf1 Title"), rtf);
        // first-line indent of 30 units, then the italic body and the reset span
        assertTrue(rtf.contains("\\par\n\\pard\\fi523\\ltrpar\\f0\\fs22\\b0\\i\\cf2 Body \\i0\\cf0 plain"), rtf);
        assertTrue(rtf.contains("\\trowd\\trgaph0\\trleft0\\trkeep"), rtf);
        assertTrue(rtf.contains("\\brdrcf2\\cellx10460"), rtf);
        assertTrue(rtf.contains("\\cellx3487"), rtf);
        assertTrue(rtf.contains("{\\b Name}\\cell"), rtf);
        assertTrue(rtf.contains("{Value}\\cell"), rtf);
        // Only one of the two cells is a header, so the row must not repeat as a header row.
        assertFalse(rtf.contains("\\trhdr"), "only a row of header cells repeats");
        assertTrue(rtf.indexOf("\\row") < rtf.indexOf("after"), rtf);
    }

    @Test
    void escapesTextAndKeepsRawGroupsBalanced() {
        RtfWriter w = writer(false);
        // Raw control words are moved when committed: the paragraph ones follow \pard with \qr
        // added, and \rtlch follows the font size.
        w.write("{");
        w.write("\\rtlch\\rtlpar\\sb20");
        w.commitControls();
        w.drawString("a{b}\\c \u00e9\u20ac\u05e9\u00a0\t", 0, 10);
        w.write("}");
        // This second brace has nothing of the test's own to close; the balance check in document
        // fails if it closes the document group early.
        w.write("}");
        w.write("{");
        // The group opened just before is left open, and the expected output shows finish ending
        // the paragraph and closing it.
        w.writeText("open");
        String rtf = document(w);
        assertTrue(rtf.contains("{\\pard\\rtlpar\\qr\\sb20\\fs22\\rtlch a\\{b\\}\\\\c \\u233?\\u8364?\\u1513?\\~\\tab }"), rtf);
        assertTrue(rtf.contains("{\\fs22\\rtlch open\\par\n}}"), "an open group is closed at the end: " + rtf);
    }

    @Test
    void drawnLinesBecomeParagraphsAndTextLinesJoin() {
        RtfWriter w = writer(false);
        w.drawString("one ", 0, 20);
        // At y 21, one unit below the last string, the text joins the same line; the string at y
        // 40 starts a new paragraph indented by 120 units, \li2092.
        w.drawString("same line", 60, 21);
        w.drawString("two", 120, 40);
        // The first argument true starts a paragraph indented 60 units, \li1046; the later call
        // with false adds its text to that paragraph, with green as \cf1 and \rtlch from its
        // flags.
        w.drawTextLine(true, 60, 60, 500, 14, 11, null, false, false);
        w.drawString("three", 0, 70);
        w.endTextLine();
        w.drawTextLine(false, 0, 80, 500, 14, 11, new RgbColor(0, 128, 0), true, true);
        w.drawString("four", 0, 90);
        w.endTextLine();
        // With no new position the text keeps the last indent, \li1046.
        w.writeText("five");
        String rtf = document(w);
        assertTrue(rtf.contains("one same line\\par"), rtf);
        assertTrue(rtf.contains("\\pard\\li2092\\ltrpar two\\par"), rtf);
        assertTrue(rtf.contains("\\pard\\li1046\\ltrpar three \\cf1\\rtlch four\\par"), rtf);
        assertTrue(rtf.contains("\\pard\\li1046\\ltrpar five"), "five continues with the last indent: " + rtf);
    }

    @Test
    void headersAndFootersAreReplacedByLaterPasses() {
        RtfWriter w = writer(false);
        // Both passes write the same headers, footer and body; restart after the first pass must
        // discard all of its output.
        for (String pass : new String[]{"first", "second"}) {
            // true selects the left header, \headerl, and false the right one, \headerr; the
            // document then uses \facingp.
            w.selectHeader(true);
            w.writeText("left " + pass);
            w.endHeaderFooter();
            w.selectHeader(false);
            w.writeText("right " + pass);
            w.endHeaderFooter();
            w.selectFooter(false);
            w.writeText("foot " + pass);
            w.endHeaderFooter();
            w.writeText("body " + pass);
            if (pass.equals("first")) w.restart();
        }
        // Set before document is written, so the document gets \rtldoc.
        w.rightToLeft = true;
        String rtf = document(w);
        assertFalse(rtf.contains("first"), rtf);
        assertTrue(rtf.contains("\\rtldoc"), rtf);
        assertTrue(rtf.contains("\\facingp\\sectd{\\headerl \\pard"), rtf);
        assertTrue(rtf.contains("left second\\par\n}"), rtf);
        assertTrue(rtf.contains("{\\headerr "), rtf);
        assertTrue(rtf.contains("{\\footerr "), rtf);
        // Headers and footers are written at the section start, ahead of the body text.
        assertTrue(rtf.indexOf("{\\footerr ") < rtf.indexOf("body second"), rtf);
    }

    @Test
    void listMarkersFollowTheStyleType() {
        assertEquals("iv.", RtfWriter.listMarker(true, "lower-roman", 4));
        assertEquals("MCMXC.", RtfWriter.listMarker(true, "upper-roman", 1990));
        // Letters run a to z for 1 to 26, then 27 is "aa" and 28 is "ab".
        assertEquals("ab.", RtfWriter.listMarker(true, "lower-alpha", 28));
        // An ordered marker with no style type is decimal.
        assertEquals("3.", RtfWriter.listMarker(true, null, 3));
        assertEquals("\u25e6", RtfWriter.listMarker(false, "circle", 1));
        assertEquals("", RtfWriter.listMarker(false, "none", 1));

        RtfWriter w = writer(false);
        w.setInList(true);
        // The level 2 item gets \li1080 with a hanging \fi-360, and a tab stop at the indent puts
        // the text after "7." there.
        w.beginListItem(2, true, "decimal", 7, false);
        w.writeText("item");
        // Ending the list drops the indent, so the next paragraph has no \li.
        w.endList();
        w.writeText("after");
        String rtf = document(w);
        assertTrue(rtf.contains("\\pard\\li1080\\fi-360\\ltrpar\\tx1080\\fs22 7.\\tab item\\par"), rtf);
        assertTrue(rtf.contains("\\pard\\ltrpar after"), rtf);
    }

    @Test
    void imagesAreEmbeddedAsHex() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // One opaque red pixel in the top-left corner; the other five stay fully transparent.
        image.setRGB(0, 0, 0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        String pngUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        String gifUrl = "data:image/gif;base64," + Base64.getEncoder().encodeToString(gif.toByteArray());

        RtfWriter w = writer(false);
        w.compactMode = true;
        // 60 by 40 units give goals of 1046 and 40 * 523 / 600 * 20 = 697.3, so 697 twips.
        w.drawImage(new CachedImage(pngUrl), 0, 0, 60, 40, false);
        // A size of 0 by 0 falls back to the 3 by 2 pixels at 15 twips a pixel, 45 by 30.
        w.drawImage(new CachedImage(gifUrl), 0, 0, 0, 0, false);
        // The clip at 100, 100 does not cover an image placed at 0, 0, so that image is not
        // written.
        w.setClip(100, 100, 10, 10);
        w.drawImage(new CachedImage(pngUrl), 0, 0, 60, 40, false);
        String rtf = document(w);
        assertTrue(rtf.contains("{\\pict\\pngblip\\picw3\\pich2\\picwgoal1046\\pichgoal697 89504e47"), rtf);
        assertTrue(rtf.contains("{\\pict\\pngblip\\picw3\\pich2\\picwgoal45\\pichgoal30 89504e47"), "GIF turned into PNG: " + rtf);
        // Splitting on the control word gives one more piece than it has occurrences.
        assertEquals(2, rtf.split("\\\\pict").length - 1, "the clipped image is left out");

        out.reset();
        // With the metafile flag set the PNG is written as \wmetafile8 data, not as \pngblip.
        RtfWriter wmf = writer(true);
        wmf.drawImage(new CachedImage(pngUrl), 0, 0, 60, 40, false);
        rtf = document(wmf);
        // metafile header: type 1, 9 words, version 0x300
        assertTrue(rtf.contains("{\\pict\\wmetafile8\\picw3\\pich2\\picwgoal1046\\pichgoal697\n010009000003"), rtf);
        // the red pixel of the bottom-up DIB's last row, as blue-green-red
        assertTrue(rtf.replace("\n", "").contains("0000ff" + "ffffff" + "ffffff" + "000000"), rtf);

        // a placeable metafile, 2 by 1 inches at 1440 units an inch: its header is left out
        byte[] meta = WmfImage.fromImage(image);
        ByteArrayOutputStream placeable = new ByteArrayOutputStream();
        placeable.write(new byte[]{(byte) 0xd7, (byte) 0xcd, (byte) 0xc6, (byte) 0x9a, 0, 0, 0, 0, 0, 0,
                0x40, 0x0b, (byte) 0xa0, 0x05, (byte) 0xa0, 0x05, 0, 0, 0, 0, 0, 0});
        placeable.write(meta);
        out.reset();
        wmf = writer(false);
        // The size is 0 by 0, so both the goal and picture sizes come from the placeable header: 2
        // by 1 inches give 2880 by 1440 twips and 192 by 96, that is 96 per inch.
        wmf.drawImage(new CachedImage("data:image/x-wmf;base64," + Base64.getEncoder().encodeToString(placeable.toByteArray())), 0, 0, 0, 0, true);
        rtf = document(wmf);
        assertTrue(rtf.contains("{\\pict\\wmetafile8\\picw192\\pich96\\picwgoal2880\\pichgoal1440\n010009000003"), rtf);
    }
    @Test
    void gridCellsFramesAndHiddenText() {
        RtfWriter w = writer(false);
        // Cells arrive out of order, but the row is written by column, a before b; width 100 ends
        // a at \cellx1743 and width 0 runs b to 10460.
        w.drawCell(0, 1, new BlockModel.Item("b", 0));
        w.drawCell(0, 0, new BlockModel.Item("a", 100));
        // Row index 1 closes row 0 before c starts a row of its own.
        w.drawCell(1, 0, new BlockModel.Item("c", 100));
        w.endBlock();
        // Position 60, 120 and size 300 by 100 become \posx1046, \posy2092, \absw5230 and
        // \absh-1743; border width 2 becomes \brdrw40, and blue, the first color, becomes
        // \brdrcf1.
        w.drawTextBox(new RgbColor(0, 0, 255), false, 2, 60, 120, 300, 100);
        w.writeText("boxed");
        w.endBlock();
        // Text written while display is off is dropped entirely, while hidden text is written
        // under \v.
        w.setDisplay(false);
        w.writeText("not shown");
        w.setDisplay(true);
        w.setHidden(true);
        w.writeText("hidden");
        String rtf = document(w);
        assertTrue(rtf.contains("\\cellx1743\\cellx10460\n\\pard\\intbl{\\fs22 a}\\cell\n\\pard\\intbl{\\fs22 b}\\cell\n\\row"), rtf);
        assertTrue(rtf.contains("\\cellx1743\n\\pard\\intbl{\\fs22 c}\\cell\n\\row"), "a new row index ends the row: " + rtf);
        assertTrue(rtf.contains("\\pard\\phmrg\\pvmrg\\posx1046\\posy2092\\absw5230\\absh-1743\\box\\brdrs\\brdrw40\\brdrcf1\\ltrpar\\fs22 boxed\\par"), rtf);
        assertFalse(rtf.contains("not shown"), rtf);
        assertTrue(rtf.contains("\\pard\\ltrpar\\v hidden"), "the frame ended with its block: " + rtf);
    }
}
