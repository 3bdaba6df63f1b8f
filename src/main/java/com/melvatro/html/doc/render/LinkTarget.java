package com.melvatro.html.doc.render;

/**
 * The target of a control link. RtfRenderer takes it in addLink, which writes nothing in RTF, so
 * no member is read yet.
 */
public class LinkTarget {
}
