package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfWriter;

/**
 * A direct (non-reference) object. Subclasses compare structurally, so equal resources of two
 * documents can be shared.
 */
public abstract class PdfResolvedObject extends PdfObject {

    /**
     * Direct objects such as names, numbers and strings are made without a writer.
     */
    protected PdfResolvedObject() {
    }

    protected PdfResolvedObject(PdfWriter writer) {
        super(writer);
    }
}
