package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReference;

/**
 * The /Pages node of a built document: pages are appended to Kids and counted in Count.
 */
public class PdfPageTree extends PdfDictionary {

    public PdfPageTree(PdfWriter writer) {
        super(writer);
        put("Type", new PdfName("Pages"));
        put("Kids", new PdfArray(writer));
        put("Count", new PdfInteger(0));
    }

    /**
     * The page must already be registered with the store, since its reference is built from its
     * object number, and so must this node.
     */
    public void addPage(PdfPage page) {
        ((PdfArray) get("Kids")).add(new PdfReference(page.objectNumber, writer));
        // Adding the same page twice lists it twice in Kids and counts it twice.
        page.put("Parent", new PdfReference(objectNumber, writer));
        // Count is replaced by a new PdfInteger each time: with 2 pages so far, it becomes 3.
        put("Count", new PdfInteger(((PdfInteger) get("Count")).value + 1));
    }
}
