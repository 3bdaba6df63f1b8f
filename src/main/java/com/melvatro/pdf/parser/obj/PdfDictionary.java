/*
 * Concrete plain dictionary: all behaviour, including type code 10, comes from PdfDictionaryBase.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfWriter;

public class PdfDictionary extends PdfDictionaryBase {

    public PdfDictionary(PdfWriter writer) {
        super(writer);
    }
}
