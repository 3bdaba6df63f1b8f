package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.ImageDrawable;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An image in its line: an &lt;img&gt; loaded through the FileCache, drawn by the renderer's
 * linked-image call, or an inline svg drawn to pixels. Its size comes from its width and height
 * (one of them keeps the aspect ratio), else it is the image's own size, one pixel per render unit.
 */
public class ImageBox extends BlockBox {
    private final ImageDrawable image;
    private final ImageSource source;
    private final float naturalWidth, naturalHeight;

    public ImageBox(ElementNode element, ImageDrawable image) {
        // An svg's own pixels give the natural size.
        this(element, image, null, image.image);
    }

    /** An &lt;img&gt; showing the picture at location; one that cannot be loaded shows nothing. */
    public ImageBox(ElementNode element, String location, FileCache cache) throws ForcedTerminationException {
        // The picture is read through the cache here, at construction. A null picture gives a
        // natural size of 0.
        this(element, null, new ImageSource(location), new CachedImage(location).read(cache));
    }

    private ImageBox(ElementNode element, ImageDrawable image, ImageSource source, BufferedImage picture) {
        super(element);
        this.image = image;
        this.source = source;
        naturalWidth = picture == null ? 0 : picture.getWidth();
        naturalHeight = picture == null ? 0 : picture.getHeight();
        // The box is first sized with a container width of 0, so a percent width counts as 0 until
        // layout resizes it.
        resize(0);
    }

    /** Sizes the box in the container width cw (a percent width counts as 0 before layout). */
    private void resize(float cw) {
        computeInsets(cw);
        Style s = style();
        Length w = getStyleWidth(), h = s == null ? Length.auto() : s.getLength("height");
        // Only a fixed height counts; a percent height is treated as absent.
        boolean hasWidth = (w.isFixed() || w.isPercent()) && !w.isInvalid(), hasHeight = h.isFixed() && !h.isInvalid();
        float contentWidth = hasWidth ? w.toPixels(cw, element) : naturalWidth;
        float contentHeight = hasHeight ? h.toPixels(cw, element) : naturalHeight;
        // one of the two given keeps the aspect ratio
        if (hasWidth && !hasHeight && naturalWidth > 0) contentHeight = contentWidth * naturalHeight / naturalWidth;
        if (hasHeight && !hasWidth && naturalHeight > 0) contentWidth = contentHeight * naturalWidth / naturalHeight;
        width = bounds.width = contentWidth + insets.horizontal();
        height = bounds.height = contentHeight + insets.vertical();
    }

    @Override
    public RenderResult renderWithFlags(Mode mode) throws IOException {
        // Layout resizes against the context's width, and this is where percent widths resolve.
        resize(getContext().currentWidth());
        return RenderResult.COMPLETE;
    }

    @Override
    protected void paint(RenderContext c) throws IOException {
        // its line paints it only on the line's page
        Point p = c.defaultOffset();
        super.paint(c);
        // The picture is drawn inside border and padding, and w and h are the content size.
        int x = Math.round(p.getX() + insets.borderLeft + insets.paddingLeft);
        int y = Math.round(p.getY() + insets.borderTop + insets.paddingTop);
        int w = Math.round(width - insets.horizontal()), h = Math.round(height - insets.vertical());
        if (image != null) c.drawImage(image, x, y, w, h);
        else if (naturalWidth > 0) {
            c.drawLinkedImage(source, x, y, w, h, 0, element.getAttribute("alt"), element.getAttribute("title"), source.location, null, true);
        }
    }
}
