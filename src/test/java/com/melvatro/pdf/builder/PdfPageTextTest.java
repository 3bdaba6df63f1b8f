/*
 * Checks the content-stream text PdfPage writes: consecutive showText calls share one text object
 * and one font operator, another operator closes it, and flushPage closes saved states and ends
 * painting on the page. Also covers mirrored margins and splitting image alpha into a soft mask.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontFile;
import com.melvatro.fonts.Glyph;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfPageTextTest {

    static int count(String text, String part) {
        // Split with limit -1 keeps trailing empty strings, so a match at the very end counts:
        // "aXbX" split on "X" gives three parts, hence 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void textSharesOneTextObjectUntilAnotherOperatorAndFlushClosesStates() throws Exception {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        FontResource font = doc.getFont(PdfDocumentBuilderTest.dejaVu());
        // A font info derived at another size maps to the same resource, so one embedded font
        // serves every size.
        assertSame(font, doc.getFont(font.fontInfo.derive(20, null)));
        PdfPage page = doc.prepareNextPage(PageSize.A4, new PageMargins(36, 36, 36, 36), false, 1, 0, 0, 0);
        page.beginPaint(false, false);
        page.setFont(font, 10);
        page.showText(0, 10, "AV");
        page.showText(0, 20, "A");
        page.appendContent("0 0 m\n");
        page.saveState();
        doc.flushPage();
        page.showText(0, 30, "ignored once inactive");

        String content = page.getContentText();
        Glyph a = font.fontInfo.getGlyph('A');
        Glyph v = font.fontInfo.getGlyph('V');
        int kerning = font.fontInfo.getKerning(a, v);
        // Both strings share one text matrix with a flipped y axis; A and V go in one TJ array
        // with the negated kerning between their codes only when it is nonzero, e.g. kerning 74
        // puts -74 between them.
        assertTrue(content.contains("1 0 0 -1 0 10 Tm [" + FontFile.toCodeHex(a.code)
                + (kerning == 0 ? "" : String.valueOf(-kerning)) + FontFile.toCodeHex(v.code) + "] TJ\n"), content);
        assertEquals(1, count(content, "BT\n"));
        assertEquals(1, count(content, " Tf\n"));
        // appendContent ends the text object: ET comes right after the TJ and before 0 0 m.
        assertTrue(content.contains("] TJ\nET\n0 0 m\n"), content);
        assertEquals(count(content, "q\n"), count(content, "Q\n"), content);
        // The saveState q is followed by two Q, one for it and one for a state opened before it,
        // and the showText after flushPage added nothing.
        assertTrue(content.endsWith("q\nQ\nQ\n"), content);
    }

    @Test
    void mirroredMarginsSwapOnEvenPages() throws Exception {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        PdfPage odd = doc.prepareNextPage(PageSize.A4, new PageMargins(10, 50, 0, 0), true, 1, 0, 0, 0);
        doc.setLayoutFlags(false, false);
        PdfPage even = doc.prepareNextPage(PageSize.A4, new PageMargins(10, 50, 0, 0), true, 1, 0, 0, 0);
        doc.setLayoutFlags(false, false);
        // With mirroring, the margins 10 and 50 trade sides: the first page maps x 0 to 10, the
        // second to 50.
        assertEquals(10, odd.toDeviceX(0));
        assertEquals(50, even.toDeviceX(0));
    }

    @Test
    void imageKeepsItsAlphaAsSoftMask() {
        PdfDocumentBuilder doc = new PdfDocumentBuilder("test", null);
        BufferedImage argb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, 0x80102030);
        argb.setRGB(1, 0, 0xff405060);
        PdfImage image = new PdfImage(doc.store, argb, "Im1");
        // Colour bytes are stored without applying alpha, so the half-transparent 10 20 30 pixel
        // stays 10 20 30; alpha bytes go to a gray soft mask referenced from SMask, and an RGB
        // image gets no mask.
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, 0x60}, image.data);
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xff}, image.mask.data);
        assertEquals("/DeviceGray", image.mask.get("ColorSpace").toString());
        assertEquals(image.mask.objectNumber, ((com.melvatro.pdf.parser.obj.PdfReference) image.get("SMask")).target.number);
        assertNull(new PdfImage(doc.store, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "Im2").mask);
    }
}
