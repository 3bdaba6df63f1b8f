package com.melvatro.html.doc.elements;

/**
 * A part of the document that rendering works on as a whole (the renderer set as the document's
 * context element).
 */
public interface Section {
}
