package com.melvatro;

import com.melvatro.cache.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads the resources of one kind of location for CacheItem. A call of getResourceAsBytes sets what
 * the getters report afterwards; it must not depend on anything canLoad did, because async loads
 * use a fresh instance (public no-arg constructor).
 */
public abstract class ResourceProvider {

    /** The location after redirects the provider followed itself (the built-in ones follow none). */
    public URL finalUrl;
    /** The connection of the load in progress; CacheItem drops it after an error. */
    public URLConnection openResource;

    protected String mime;
    protected String encoding;
    protected File file;
    protected boolean directory;

    /**
     * Decides from the location alone; keep no state for getResourceAsBytes, which may run on
     * another instance.
     */
    public abstract boolean canLoad(String location, FileCache cache) throws Exception;

    /**
     * @return the data, or null when there is none (a directory)
     * @throws com.melvatro.cache.RedirectException when the resource has moved
     */
    public abstract byte[] getResourceAsBytes(String location, FileCache cache) throws IOException;

    public String getMime() {
        return mime;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean dontCache() {
        return false;
    }

    public File localFile() {
        return file;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Every built-in load calls this first, so values from an earlier load on the same instance
     * never leak into the next.
     */
    protected void reset() {
        finalUrl = null;
        openResource = null;
        mime = null;
        encoding = null;
        file = null;
        directory = false;
    }

    /**
     * Takes the MIME type and the charset parameter of a Content-Type value, such as
     * "text/html; charset=UTF-8".
     */
    protected void setContentType(String contentType) {
        // A null value leaves mime and encoding as they were.
        if (contentType == null) {
            return;
        }
        // Example: "text/html; charset=\"UTF-8\"" gives mime "text/html" and encoding "UTF-8".
        String[] parts = contentType.split(";");
        mime = parts[0].trim().toLowerCase();
        // A value such as "; charset=x" leaves mime null rather than empty.
        if (mime.isEmpty()) {
            mime = null;
        }
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            // The parameter name is matched case-insensitively; a later charset parameter replaces
            // an earlier one.
            if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                encoding = param.substring(8).replace("\"", "").replace("'", "").trim();
            }
        }
    }

    /** Reads the stream to its end and closes it, checking for termination between blocks. */
    protected static byte[] readAll(InputStream in, FileCache cache) throws IOException {
        // The stream is closed also when a read or the termination check throws.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // Checked after every block, so an interrupted thread stops a long download with a
                // ForcedTerminationException.
                cache.testTermination();
            }
            return out.toByteArray();
        }
    }
}
