package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.BaseRenderer;
import com.melvatro.html.doc.render.to.ImageDrawable;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Point;

import java.io.IOException;

/**
 * A block showing an image (an inline svg drawn to pixels), one pixel per render unit.
 */
public class ImageBox extends BlockBox {
    private final ImageDrawable image;

    public ImageBox(ElementNode element, ImageDrawable image) {
        super(element);
        this.image = image;
    }

    @Override
    public RenderResult renderWithFlags(Mode mode) throws IOException {
        computeInsets(getContext().currentWidth());
        width = image.image.getWidth() + insets.horizontal();
        height = image.image.getHeight() + insets.vertical();
        bounds.width = width;
        bounds.height = height;
        return RenderResult.COMPLETE;
    }

    @Override
    public float getContentMinWidth(float cw) {
        return image.image.getWidth();
    }

    @Override
    public float getContentMaxWidth(float cw) {
        return getContentMinWidth(cw);
    }

    @Override
    protected void paint(RenderContext c) throws IOException {
        Point p = c.defaultOffset();
        if (p.getY() + height <= 0 || !((BaseRenderer) c).isOnPage(Math.max(0, p.getY()))) return;
        super.paint(c);
        c.drawImage(image, Math.round(p.getX() + insets.borderLeft + insets.paddingLeft),
                Math.round(p.getY() + insets.borderTop + insets.paddingTop), image.image.getWidth(), image.image.getHeight());
    }
}
