package com.melvatro.pdf.parser.obj;

/**
 * Identity of an indirect object, from which a reference can be built.
 */
public interface PdfIndirectObject {
}
