/*
 * A parse error subtype that adds nothing beyond its message.
 */
package com.melvatro.pdf.parser;

public class PdfException extends PdfParseException {

    public PdfException(String message) {
        super(message);
    }
}
