/*
 * Tests PDF object lexing, the matching toString forms, structural equality of dictionaries and
 * arrays, and undoing PNG row predictors. The parse helper turns text into bytes and reads one
 * object with a lexer tied to the shared store, so any "n 0 R" it reads is a reference into that
 * store. The equality test adds an object to the store first and then refers to it by the number
 * it got back.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.ByteSource;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class PdfObjectsTest {

    /**
     * Shared by parse and the equality test, so objects added here are the ones that parsed
     * references point at.
     */
    final ObjectStore store = new ObjectStore(new ByteSource(new byte[1]), null);

    PdfObject parse(String text) throws PdfParseException {
        // ISO-8859-1 maps each char up to 255 to one byte of the same value, so escapes in the
        // test text reach the lexer byte for byte.
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        return new PdfLexer(b, 0, b.length, store, 0).readObject();
    }

    @Test
    void writesAndReadsEscapedForms() throws Exception {
        assertEquals("/A#20B#23", new PdfName("A B#").toString());
        assertEquals("A B#", ((PdfName) parse("/A#20B#23")).getName());
        assertEquals("(a\\(b\\)\\\\c\\n)", new PdfString("a(b)\\c\n").toString());
        assertEquals("a(b)\\c\n", ((PdfString) parse("(a\\(b\\)\\\\c\\n)")).getText());
        // Octal \101 is 'A' (65), a backslash before a newline drops the newline, and balanced
        // parentheses inside the string need no escape.
        assertEquals("xAy(z)", ((PdfString) parse("(x\\101\\\ny(z))")).getText());
        // An odd number of hex digits pads the last one with 0, so "4" reads as 0x40, '@'.
        assertEquals("A@", ((PdfString) parse("<41 4>")).getText());
        assertEquals("€ sign", ((PdfString) parse(new PdfString("€ sign").toString())).getText());
        assertEquals("0.00001", new PdfReal(0.00001f).toString());
        assertEquals("-2.5", new PdfReal(-2.5f).toString());
        // ".5" with no leading digit reads as 0.5, "null/N" splits at the slash, and "7 0 R"
        // becomes a reference that prints back the same way.
        assertEquals("[1 -0.5 true null /N 7 0 R]", parse("[1 -.5 true null/N 7 0 R]").toString());
    }

    @Test
    void comparesDirectObjectsByStructureAndReferencesByTarget() throws Exception {
        int desc = store.add(new PdfDictionary(store));
        PdfObject a = parse("<< /Type /Font /Widths [1 2.5] /Desc " + desc + " 0 R /Name (x) >>");
        PdfDictionary b = new PdfDictionary(new ObjectStore(new ByteSource(new byte[1]), null));
        b.put("Type", new PdfName("Font"));
        PdfArray widths = new PdfArray(b.store);
        // Read as an integer, so it matches the 1 that the lexer read in a's array.
        widths.add(parse("1"));
        widths.add(new PdfReal(2.5f));
        b.put("Widths", widths);
        b.put("Desc", new PdfReference(desc, store));
        b.put("Name", new PdfString("x"));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // The new target is also an empty dictionary, but it lives in b's own store, and the test
        // expects that to make the references differ.
        b.put("Desc", new PdfReference(b.store.add(new PdfDictionary(b.store)), b.store));
        assertNotEquals(a, b);
    }

    @Test
    void undoesPngRowFilters() {
        // rows of 2 bytes: None [1 2], Up [+1 +1], Sub [5 +1], Paeth [+0 +0]
        byte[] data = {0, 1, 2, 2, 1, 1, 1, 5, 1, 4, 0, 0};
        // Paeth row, first byte: left 0, up 5, upper-left 0 gives p = 5, distances 5, 0, 5, so up
        // wins and 0 + 5 = 5; second byte: left 5, up 6, upper-left 5 gives p = 6, so up again,
        // giving 6.
        assertArrayEquals(new byte[]{1, 2, 2, 3, 5, 6, 5, 6}, ObjectStore.unpredict(data, 1, 2));
    }
}
