package com.melvatro.html.doc.render.to;

/**
 * The origin a render target lays its root out at.
 */
public class Position extends com.melvatro.html.doc.util.Position {
    /**
     * Starts at the origin, 0,0, as the base class's no-argument constructor sets it.
     */
    public Position() {
        super();
    }
}
