package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfObject;

/**
 * What builder objects need from the store they are created in. ObjectStore is the one
 * implementation.
 */
public abstract class PdfWriter {

    /**
     * Callers pass entries that may be absent (null) or direct values, as well as references.
     */
    public abstract PdfObject resolve(PdfObject object) throws PdfException;

    /**
     * Registers the object and returns its object number.
     */
    public abstract int addObject(PdfObject object);
}
