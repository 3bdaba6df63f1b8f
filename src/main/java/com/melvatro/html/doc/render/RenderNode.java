package com.melvatro.html.doc.render;

/**
 * A node of the render tree that can be placed on a page.
 */
public interface RenderNode {
    /**
     * PreferredWidth fills Node.preferredWidth bottom-up. ApplyComputed has no branch in
     * Node.runPass.
     */
    enum Pass { PreferredWidth, ApplyComputed }

    /** Distance from the document top to the node's upper edge, in render units. */
    int getTop();

    void runPass(Pass pass);
}
