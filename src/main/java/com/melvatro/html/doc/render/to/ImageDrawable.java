package com.melvatro.html.doc.render.to;

import java.awt.image.BufferedImage;

/**
 * An image painted in place (inline SVG drawn to pixels).
 */
public class ImageDrawable {
    /**
     * The constructor keeps the given image itself, not a copy, so later changes to it show when
     * it is drawn.
     */
    public final BufferedImage image;

    public ImageDrawable(BufferedImage image) {
        this.image = image;
    }
}
