package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfWriter;

import java.awt.image.BufferedImage;

/**
 * An image used as the cell of a tiling pattern (PdfPage.addImagePattern); the pattern shows it
 * through its own resources.
 */
public class ImagePattern extends PdfImage {

    /**
     * The image is converted like any PdfImage, including a soft mask when it has alpha.
     */
    public ImagePattern(PdfWriter writer, BufferedImage image, String resourceName) {
        super(writer, image, resourceName);
    }
}
