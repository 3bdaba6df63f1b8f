package com.melvatro.html.doc.render;

/**
 * A form control placed on the page.
 */
public class RenderControl {
}
