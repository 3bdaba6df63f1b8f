package com.melvatro.html.doc.render;

/**
 * Layout of a box: Full lays the box out, Measure only computes its size.
 */
public interface LayoutContext {
    /**
     * Box.Mode and LayoutContext.Mode are this same enum, reached through Box implementing the
     * interface.
     */
    enum Mode { Full, Measure }
}
