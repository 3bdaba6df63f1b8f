package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfWriter;

/**
 * The value type of the object API: a reference or a direct object.
 */
public abstract class PdfObject extends PdfBaseObject {

    protected PdfObject() {
    }

    /**
     * For objects tied to a writer, as references are.
     */
    protected PdfObject(PdfWriter writer) {
        super(writer);
    }
}
