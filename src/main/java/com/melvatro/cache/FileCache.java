package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.util.Base;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * The resources of one job, one CacheItem per location. Items are loaded through the providers,
 * in their order; with an async loader set, items asked for with canAsync are loaded on it.
 */
public class FileCache extends Base {

    public ResourceProvider[] providers;
    /** "host:port" of an HTTP proxy for http(s) loads, or null. */
    public String proxySpec;
    /** Runs the items asked for with canAsync; null loads them on first use. */
    public ExecutorService asyncLoader;
    /** Keep loaded data in temp files instead of memory. */
    public boolean offloadToFiles;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public FileCache(short logLevel) {
        super(logLevel, "FILE CACHE");
        // The providers accept disjoint locations: file: or no scheme, http(s), and data:.
        providers = new ResourceProvider[] {
            new FileResourceProvider(), new HttpResourceProvider(), new DataResourceProvider()
        };
    }

    public CacheItem getItem(String location, boolean canAsync) {
        // Keys are trimmed, so " a.png" and "a.png" share one item; any other difference gives
        // separate items.
        String key = location.trim();
        CacheItem item;
        // Lookup and insert share one lock, so threads asking for the same location get the same
        // item.
        synchronized (items) {
            item = items.get(key);
            if (item != null) {
                return item;
            }
            item = new CacheItem(key, this, canAsync);
            items.put(key, item);
        }
        // Only the call that creates the item schedules it; an item first asked for with canAsync
        // false is never handed to the loader later.
        if (canAsync && asyncLoader != null) {
            try {
                asyncLoader.execute(item);
            }
            catch (RejectedExecutionException e) {
                // a loader that was shut down: load here, so that waiting accessors are released
                item.run();
            }
        }
        return item;
    }

    public void testTermination() throws ForcedTerminationException {
        // Uses isInterrupted, so the flag stays set and later checks keep throwing.
        if (Thread.currentThread().isInterrupted()) {
            throw new ForcedTerminationException();
        }
    }
}
