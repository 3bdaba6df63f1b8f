package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Local files: file: URLs and locations without a scheme (a one-letter "scheme" is a drive).
 * The file itself is reported as localFile, so offloading never copies it.
 */
public class FileResourceProvider extends ResourceProvider {

    @Override
    public boolean canLoad(String location, FileCache cache) {
        // The scheme pattern needs two or more letters before ':', so "C:\a.html" counts as a
        // local path.
        return isFileUrl(location) || !location.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]+:.*");
    }

    @Override
    public byte[] getResourceAsBytes(String location, FileCache cache) throws IOException {
        reset();
        File f = toFile(location);
        // A directory yields null data, with localFile and isDirectory set.
        if (f.isDirectory()) {
            file = f;
            directory = true;
            return null;
        }
        // A missing path or a special file raises FileNotFoundException naming the path.
        if (!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        byte[] data = readAll(new FileInputStream(f), cache);
        // The file is recorded only after reading succeeded.
        file = f;
        // The MIME type comes from the file name alone; the encoding stays null.
        mime = URLConnection.guessContentTypeFromName(f.getName());
        return data;
    }

    private static boolean isFileUrl(String location) {
        return location.regionMatches(true, 0, "file:", 0, 5);
    }

    /**
     * Example: "file:/tmp/a%20b.html?x=1" gives the file /tmp/a b.html.
     */
    private static File toFile(String location) throws IOException {
        if (!isFileUrl(location)) {
            // A plain path, resolved against the working directory when relative.
            return new File(location);
        }
        try {
            // escaped form first ("file:/a%20b"), without query and fragment
            return new File(URI.create(location.replaceFirst("[?#].*", "")));
        }
        catch (IllegalArgumentException e) {
            // unescaped characters or a host part: take the path as written
            return new File(new URL(location).getPath());
        }
    }
}
