package com.melvatro.html.doc.render.to;

/**
 * A pattern fill. RtfRenderer takes it in drawPattern, which writes nothing in RTF, so no member
 * is read yet.
 */
public class FillPattern {
}
