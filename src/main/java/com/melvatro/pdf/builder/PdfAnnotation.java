package com.melvatro.pdf.builder;

import com.melvatro.html.doc.util.ElementBox;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;

/**
 * An annotation over a box of a page (render units), registered with the page's store. Callers
 * put the subtype's own entries (for a Link, its /A action) and pass it to
 * PdfPage.addAnnotation.
 */
public class PdfAnnotation extends PdfDictionary {

    /**
     * Optional entries that PdfPage.addAnnotation places into /Annots right after this one.
     */
    public PdfArray extra;

    public PdfAnnotation(PdfPage page, String subtype, ElementBox box) {
        super(page.writer);
        put("Type", new PdfName("Annot"));
        put("Subtype", new PdfName(subtype));
        PdfArray rect = new PdfArray(writer);
        // A PDF Rect is lower-left then upper-right; with y growing downward, the box's bottom
        // edge, y + height, gives the lower corner.
        rect.add(new PdfReal(page.toDeviceX(box.x)));
        rect.add(new PdfReal(page.toDeviceY(box.y + box.height)));
        rect.add(new PdfReal(page.toDeviceX(box.x + box.width)));
        rect.add(new PdfReal(page.toDeviceY(box.y)));
        put("Rect", rect);
        // Registered as soon as it is built, so it has an object number from then on.
        writer.addObject(this);
    }

    public PdfArray getExtra() {
        return extra;
    }
}
