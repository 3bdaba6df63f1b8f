package com.melvatro.pdf.parser.obj;

/**
 * Key of the shared-object maps (target id to the reference that replaces it).
 */
public interface PdfEntity {
}
