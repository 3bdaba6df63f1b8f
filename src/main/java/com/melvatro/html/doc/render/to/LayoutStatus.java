package com.melvatro.html.doc.render.to;

/**
 * Outcome of a column layout: DONE, or PENDING when it has to be run again.
 */
public enum LayoutStatus { DONE, PENDING }
