package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;

/**
 * A font dictionary. It is registered with the store when it is created, so pages can refer to
 * it at once; its resource name is derived from its object number.
 */
public class PdfFont extends PdfDictionary {

    public PdfFont(PdfWriter writer) {
        super(writer);
        put("Type", new PdfName("Font"));
        // Registered in the constructor, so objectNumber is set before getName is used.
        this.writer.addObject(this);
    }

    /**
     * The name the font has in a page's /Font resources.
     */
    public String getName() {
        // Object 12 gives "F12"; names differ because object numbers do.
        return "F" + objectNumber;
    }
}
