/*
 * Fetches an http(s) location with HttpURLConnection, through ProxyConnector when the cache names
 * a proxy and directly otherwise. Automatic redirects are off, so any 3xx answer becomes a
 * RedirectException carrying the absolute new location. A 4xx or 5xx status becomes an
 * IOException. Any other status has its body read and its Content-Type parsed into mime and
 * encoding.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * http and https URLs, through the cache's proxy when proxySpec is set. A 3xx answer is raised as
 * a RedirectException, so that CacheItem follows it and records the new location.
 */
public class HttpResourceProvider extends ResourceProvider {

    @Override
    public boolean canLoad(String location, FileCache cache) {
        return location.regionMatches(true, 0, "http://", 0, 7)
                || location.regionMatches(true, 0, "https://", 0, 8);
    }

    @Override
    public byte[] getResourceAsBytes(String location, FileCache cache) throws IOException {
        reset();
        URL url = new URL(location);
        URLConnection connection = null;
        if (cache.proxySpec != null) {
            connection = ProxyConnector.openProxyConnection(url, cache);
            // When no proxy connection is returned, the load falls back to a direct connection
            // instead of failing, and this is logged at level 256.
            if (connection == null) {
                cache.log(256, "no proxy connection, connecting directly: " + location);
            }
        }
        if (connection == null) {
            connection = url.openConnection();
        }
        // Set before the response is awaited, so CacheItem can drop the connection if the load
        // fails.
        openResource = connection;
        HttpURLConnection http = (HttpURLConnection) connection;
        // Without this, HttpURLConnection would follow same-protocol redirects itself, and the new
        // location would never reach CacheItem.
        http.setInstanceFollowRedirects(false);
        cache.testTermination();
        int status = http.getResponseCode();
        if (status >= 300 && status < 400) {
            String target = http.getHeaderField("Location");
            http.disconnect();
            if (target == null) {
                throw new IOException("HTTP " + status + " without Location: " + location);
            }
            throw new RedirectException(new URL(url, target).toString());
        }
        if (status >= 400) {
            http.disconnect();
            throw new IOException("HTTP " + status + ": " + location);
        }
        byte[] data = readAll(http.getInputStream(), cache);
        setContentType(http.getContentType());
        // Cleared only after the body has been fully read and the content type taken.
        openResource = null;
        return data;
    }
}
