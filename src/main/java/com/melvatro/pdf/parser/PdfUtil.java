/*
 * Static helpers shared by the reader and writer: stderr logging, hex encoding, PDF date stamps,
 * and whole-buffer zlib compression and decompression through java.util.zip.
 */
package com.melvatro.pdf.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class PdfUtil {

    /**
     * Both log methods print one prefixed line to standard error; nothing is collected or thrown.
     */
    public static void logError(String message) {
        System.err.println("PDF error: " + message);
    }

    public static void logWarning(String message) {
        System.err.println("PDF warning: " + message);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 15 after the shift drops sign extension, so the byte -1 gives "ff";
            // output is lowercase, two characters per byte.
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /**
     * The current local time as a PDF date, D:YYYYMMDDHHmmSS+HH'mm'. Every caller passes false;
     * the flag changes nothing.
     */
    public static String formatDate(boolean utc) {
        Date now = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        // Offset of the default zone at this instant, in minutes, so daylight saving is included.
        int offset = TimeZone.getDefault().getOffset(now.getTime()) / 60000;
        String sign = offset < 0 ? "-" : "+";
        // The sign is taken before the magnitude is split, so an offset of -90 minutes becomes
        // "-01'30'".
        offset = Math.abs(offset);
        return String.format("D:%s%s%02d'%02d'", f.format(now), sign, offset / 60, offset % 60);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buf = new byte[8192];
        // Each deflate call reports how many bytes of buf it filled; the loop ends once the whole
        // input has been emitted.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Inflates zlib data; a truncated or damaged tail keeps what was decoded so far.
     */
    public static byte[] inflate(byte[] data) throws PdfParseException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 16);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // With no output and more input or a preset dictionary needed, decoding cannot
                // progress, so the loop stops instead of spinning.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // A decode error is fatal only if nothing has been decoded yet.
            if (out.size() == 0) {
                throw new PdfParseException("Bad Flate data: " + e.getMessage());
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
