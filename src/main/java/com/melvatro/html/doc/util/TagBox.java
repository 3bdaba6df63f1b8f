package com.melvatro.html.doc.util;

/**
 * The box of a custom tag.
 */
public class TagBox {
}
