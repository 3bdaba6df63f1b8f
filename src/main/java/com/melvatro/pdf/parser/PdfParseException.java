/*
 * Checked IOException subtype for PDF data that cannot be decoded, such as unusable Flate input.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;

public class PdfParseException extends IOException {

    public PdfParseException(String message) {
        super(message);
    }
}
