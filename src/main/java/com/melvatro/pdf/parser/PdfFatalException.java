/*
 * A parse error used here for unusable input, such as unsupported encryption.
 */
package com.melvatro.pdf.parser;

public class PdfFatalException extends PdfParseException {

    public PdfFatalException(String message) {
        super(message);
    }
}
