/*
 * Opens a connection to a URL through the HTTP proxy given in cache.proxySpec as "host:port". It
 * returns null when the spec does not split into exactly two parts, when the port is not a
 * positive integer, or when opening throws IOException.
 */
package com.melvatro.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class ProxyConnector {

    public static URLConnection openProxyConnection(URL url, FileCache cache) {
        
        try {
            
            StringTokenizer parser = new StringTokenizer(cache.proxySpec, ":");
            // StringTokenizer drops empty tokens, so "host:" or ":8080" yields one token and
            // returns null without logging.
            if (parser.countTokens() == 2) {
                String proxyHost = parser.nextToken();
                int proxyPort = -1;
                try {
                    proxyPort = Integer.parseInt(parser.nextToken());
                    // Zero is rejected along with negatives, through the same catch.
                    if (proxyPort <= 0) {
                        throw new NumberFormatException("Negative port number");
                    }
                }
                catch (NumberFormatException e) {
                    cache.log(256, "Invalid proxy specification [" + cache.proxySpec + "]. Ignored");
                    return null;
                }
                
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                cache.log(256, "Using proxy [" + cache.proxySpec + "]");
                return url.openConnection(proxy);
            }

        }
        catch(IOException e) {
            cache.log(256, "Failed to open proxy connection [" + cache.proxySpec + "]");
        }
        
        return null;
    }
}
