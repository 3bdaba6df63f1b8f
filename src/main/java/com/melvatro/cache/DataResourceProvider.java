/*
 * Decodes a data: URI into bytes. The text between "data:" and the first comma is the media type,
 * with an optional ;base64 suffix, and the rest is the payload. The payload is percent-decoded
 * first and then, for base64, MIME-decoded. The media type goes through setContentType, so the
 * MIME type and charset come out as they would from an HTTP Content-Type header.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * data: URIs (RFC 2397), base64 or percent-encoded. Without a media type the data is
 * text/plain in US-ASCII.
 */
public class DataResourceProvider extends ResourceProvider {

    @Override
    public boolean canLoad(String location, FileCache cache) {
        // A location starting with data: cannot have its comma at index 0, so this test only
        // requires that a comma exists.
        return location.regionMatches(true, 0, "data:", 0, 5) && location.indexOf(',') > 0;
    }

    @Override
    public byte[] getResourceAsBytes(String location, FileCache cache) throws IOException {
        reset();
        int comma = location.indexOf(',');
        String header = location.substring(5, comma);
        boolean base64 = header.toLowerCase().endsWith(";base64");
        if (base64) {
            // Cuts the 7 characters of ";base64", so "image/png;base64" becomes "image/png".
            header = header.substring(0, header.length() - 7);
        }
        setContentType(header.isEmpty() ? "text/plain;charset=US-ASCII" : header);
        // Percent-decoding also runs on base64 payloads, so "%2B" becomes "+" before the MIME
        // decoder sees it; that decoder skips characters outside the base64 alphabet.
        byte[] data = percentDecode(location.substring(comma + 1));
        try {
            return base64 ? Base64.getMimeDecoder().decode(data) : data;
        }
        catch (IllegalArgumentException e) {
            throw new IOException("bad base64 data: " + e.getMessage());
        }
    }

    /** %XX becomes the byte XX; other characters are taken as UTF-8. */
    private static byte[] percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = 0;
        // The loop stops two characters short of the end, so a "%" among the last two characters
        // stays as text; for example, a trailing "%4" is kept.
        for (int i = 0; i + 2 < s.length(); i++) {
            int high = Character.digit(s.charAt(i + 1), 16);
            int low = Character.digit(s.charAt(i + 2), 16);
            // After a match, i skips both hex digits. A "%" not followed by two hex digits is
            // copied as text.
            if (s.charAt(i) == '%' && high >= 0 && low >= 0) {
                out.writeBytes(s.substring(start, i).getBytes(StandardCharsets.UTF_8));
                out.write(high * 16 + low);
                start = i + 3;
                i += 2;
            }
        }
        out.writeBytes(s.substring(start).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
