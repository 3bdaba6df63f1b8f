package com.melvatro.html.doc.render;

/**
 * A child render target's node and its offset in the parent target.
 */
public class Child {
}
