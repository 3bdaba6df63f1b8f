package com.melvatro.cache;

import java.io.IOException;

/**
 * Thrown by a provider when the resource has moved; url is the new location.
 */
public class RedirectException extends IOException {

    public String url;

    /**
     * From HttpResourceProvider, url is already absolute, resolved against the request URL.
     */
    public RedirectException(String url) {
        super("redirected to " + url);
        this.url = url;
    }
}
