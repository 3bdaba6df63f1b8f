package com.melvatro.rtf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Wraps a raster image in a Windows metafile (one StretchDIB record with a 24-bit bitmap), the
 * picture form of RTF documents made for WMF readers. Transparent pixels are laid on white.
 */
class WmfImage {

    static byte[] fromImage(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // Rows are padded to a multiple of 4 bytes. For example, w = 5 gives 15 bytes of pixels
        // and a rowSize of 16.
        int rowSize = (w * 3 + 3) & ~3;
        int dibSize = 40 + rowSize * h;
        // The StretchDIB record's fixed part is 28 bytes: size 4, function 2, raster op 4, usage 2
        // and eight shorts 16. dibSize is always even, so the division is exact.
        int stretchWords = (28 + dibSize) / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(18 + 30 + dibSize + 34);
        // header: type 1 (in memory), 9 words, version 3.0, size in words, no objects, largest record
        short16(out, 1);
        short16(out, 9);
        short16(out, 0x300);
        // Total words: header 9, SetMapMode 4, SetWindowOrg 5, SetWindowExt 5, StretchDIB, EOF 3.
        // Change this if records are added.
        int32(out, 9 + 4 + 5 + 5 + stretchWords + 3);
        short16(out, 0);
        int32(out, stretchWords);
        short16(out, 0);
        record(out, 4, 0x0103, 8); // SetMapMode MM_ANISOTROPIC
        record(out, 5, 0x020b, 0, 0); // SetWindowOrg (y, x)
        record(out, 5, 0x020c, h, w); // SetWindowExt (y, x)
        int32(out, stretchWords);
        short16(out, 0x0f43); // StretchDIB
        int32(out, 0x00cc0020); // SRCCOPY
        short16(out, 0); // DIB_RGB_COLORS
        // The parameters are stored last-first: source height, width, y, x, then destination
        // height, width, y, x.
        for (int v : new int[]{h, w, 0, 0, h, w, 0, 0}) short16(out, v);
        int32(out, 40);
        int32(out, w);
        int32(out, h);
        short16(out, 1);
        short16(out, 24);
        int32(out, 0);
        int32(out, rowSize * h);
        for (int i = 0; i < 4; i++) int32(out, 0);
        // DIB rows run bottom-up, so the last image row is written first.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                int a = argb >>> 24;
                // Shifts 0, 8 and 16 give blue, green, red, the byte order of a 24-bit DIB.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int c = (argb >> shift) & 0xff;
                    // The colour is blended onto white. For example, c = 0 at a = 128 gives (0 +
                    // 255 * 127) / 255 = 127.
                    out.write((c * a + 255 * (255 - a)) / 255);
                }
            }
            for (int p = w * 3; p < rowSize; p++) out.write(0);
        }
        record(out, 3, 0x0000); // EOF
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int words, int function, int... params) {
        int32(out, words);
        short16(out, function);
        for (int p : params) short16(out, p);
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v);
        short16(out, v >>> 16);
    }
}
