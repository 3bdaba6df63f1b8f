package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;

import java.awt.image.BufferedImage;

/**
 * An image XObject made from a BufferedImage: 8-bit RGB samples (Flate-compressed when written). An image
 * with an alpha channel gets its alpha as a DeviceGray soft mask (mask). Both are registered
 * with the store; pages show the image as "/resourceName Do".
 */
public class PdfImage extends PdfStream {

    public String resourceName;
    public BufferedImage image;
    public PdfImage mask;

    public PdfImage(PdfWriter writer, BufferedImage image, String resourceName) {
        super(writer);
        this.image = image;
        this.resourceName = resourceName;
        int width = image.getWidth();
        int height = image.getHeight();
        // Three bytes per pixel, row after row from the top: a 4 x 2 image takes 24 bytes.
        byte[] rgb = new byte[width * height * 3];
        byte[] alpha = image.getColorModel().hasAlpha() ? new byte[width * height] : null;
        int[] row = new int[width];
        for (int y = 0, i = 0; y < height; y++) {
            // Reads one row at a time, so only width ints are held rather than the whole ARGB
            // raster.
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++, i++) {
                int argb = row[x];
                // getRGB yields packed ARGB: 0x80FF4020 gives R 0xFF, G 0x40, B 0x20, and the byte
                // casts drop the higher bits.
                rgb[i * 3] = (byte) (argb >> 16);
                rgb[i * 3 + 1] = (byte) (argb >> 8);
                rgb[i * 3 + 2] = (byte) argb;
                // The top byte is alpha, where 0 is transparent and 255 is opaque.
                if (alpha != null) alpha[i] = (byte) (argb >>> 24);
            }
        }
        setSamples(width, height, "DeviceRGB", rgb);
        if (alpha != null) {
            // The mask's name is this name plus "_mask": "img1" gives "img1_mask".
            mask = new PdfImage(writer, width, height, alpha, resourceName + "_mask");
            // The mask registers itself in its constructor, so its objectNumber is already set
            // here.
            put("SMask", new PdfReference(mask.objectNumber, this.writer));
        }
    }

    /**
     * Gray soft mask: image stays null, and the mask gets no mask of its own.
     */
    private PdfImage(PdfWriter writer, int width, int height, byte[] gray, String resourceName) {
        super(writer);
        this.resourceName = resourceName;
        setSamples(width, height, "DeviceGray", gray);
    }

    private void setSamples(int width, int height, String colorSpace, byte[] samples) {
        // Both constructors come through here, so the image and its mask are each registered once.
        writer.addObject(this);
        put("Type", new PdfName("XObject"));
        put("Subtype", new PdfName("Image"));
        put("Width", new PdfInteger(width));
        put("Height", new PdfInteger(height));
        put("ColorSpace", new PdfName(colorSpace));
        put("BitsPerComponent", new PdfInteger(8));
        // With no /Filter of its own, the stream is written Flate-compressed.
        setData(samples);
    }
}
