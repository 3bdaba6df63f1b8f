package com.melvatro.pdf.parser.obj;

/**
 * A value held in an array or dictionary entry.
 */
public interface PdfValue extends PdfElement {
}
