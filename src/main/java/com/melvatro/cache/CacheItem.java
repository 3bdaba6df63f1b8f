/*
 * Holds one resource named by a location string and fetches it through the cache's resource
 * providers, keeping the result either in memory or in a temporary file. load asks each provider
 * in turn until one returns bytes or a local file, and it follows redirects. It remembers the
 * provider that returned bytes for later loads, and it marks the item not found when nothing is
 * produced. When the item is created for asynchronous loading, run performs load on another thread
 * and clears the async flag in its finally block. Most accessors call awaitAsync first, so callers
 * block until that load ends.
 */
package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.EncodingNames;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheItem extends Base implements Runnable {
  
    /**
     * Number of redirects followed during a provider search; a sixth redirect ends the search
     * without being followed.
     */
    public final static int MAX_REDIRECTS = 5;
    /**
     * Prefix given to files made by createTempFile; deleteFile removes only files whose absolute
     * path contains it.
     */
    private final static String TEMP_PREFIX = "pdtmp";
    
    public String location;
    public FileCache cache;
    /**
     * Set from the provider or by writeToTempFile; when true, loadBytes and run drop the in-memory
     * bytes after handing them out.
     */
    private boolean dontCache;
    /**
     * Set by the first load call, so isNotFound triggers a load only until some load has happened.
     */
    private boolean attempted;
    /**
     * Only ever set to true, so once set, load, loadBytes and isAvailable return early on every
     * later call.
     */
    private boolean notFound;
    private byte[] bytes;
    protected String mimeType;
    protected String encoding;
    protected boolean directory;
    private long expiryTime;

    private int bomLength;
    /**
     * Either a provider's local file or a temp copy made by writeToTempFile; load reads it back in
     * preference to asking providers.
     */
    private File file;
    /**
     * Provider that last returned bytes; later loads call it directly instead of searching again.
     */
    private ResourceProvider provider;
    private String redirectUrl;
    private boolean dataLoaded;
    /**
     * Volatile so that the write in run on the loader thread is seen by threads polling in
     * awaitAsync.
     */
    private volatile boolean async;
  
    /**
     * Sets only the log level and name; location and cache stay null.
     */
    protected CacheItem(short logLevel, String name) {
    	super(logLevel, name);
    }
    
    public CacheItem(String location, FileCache cache, boolean canAsync) {
        super(cache.getLogLevel(), "CACHED ITEM");
        // The location is trimmed before storing. async is set only when the cache has an
        // asynchronous loader and the caller allows it; this constructor only marks the item, and
        // run is what loads it and clears the flag.
        location = location.trim();
        this.location = location;
        this.cache = cache;
        if (cache.asyncLoader != null && canAsync) {
            async = true;
            log(128, "enqueue: " + location);
        }
    }

    @Override
    public String toString() {
    	return location;
    }
    
    /**
     * Polls with a doubling sleep of 1, 2, 4 … 64 ms, then 100 ms per round, until run clears
     * async. An interrupt ends the wait even if the load is still running.
     */
    public void awaitAsync() {
        try {
            int millis = 1;
            while (async) {
                Thread.sleep(millis);
                millis = Math.min(millis * 2, 100);
            }
        }
        catch (InterruptedException e) {
        }
    }

	/**
	 * Replaces any file with the given data and writes it to a temp file at once; a null array
	 * writes nothing. dataLoaded is set only here, never by load.
	 */
	public void setBytes(byte[] data) {
        awaitAsync();
        file = null;
		bytes = data;
        writeToTempFile();
        dataLoaded = true;
	}

	/**
	 * Loads only when neither bytes nor file is held, then backs the bytes with a file;
	 * writeToTempFile returns at once if a file is already set or the bytes are null.
	 */
	public void ensureLoaded() throws ForcedTerminationException {
        awaitAsync();
        if (file == null && bytes == null) {
            load();
        }
        writeToTempFile();
	}

	
	public BufferedInputStream openStream() {
		return null;
	}

  	/**
  	 * notFound is checked before any wait. When nothing is held, loadBytes may load, and the
  	 * result is false if that load marked the item not found or left neither bytes nor file.
  	 */
  	public boolean isAvailable() throws ForcedTerminationException {
	  	if (notFound) {
	  		return false;
        }
	  	if (bytes == null && file == null) {
            byte[] data = loadBytes(false);
            if (notFound) {
            	return false;
            }
            else if (data == null && file == null) {
            	return false;
            }
	  	}
	  	return true;
	}
		
    /**
     * For data: URIs, the location is padded with spaces and cut to 25 characters plus "...", so
     * "data:a,b" (8 chars) becomes itself, then 17 spaces, then "...".
     */
    public String shortName() {
    	if (location == null) {
    		return "NULL";
    	}
    	else if (location.startsWith("data:")) {
    		return (location + "                         ").substring(0,25) + "...";
    	}
    	else {
    		return location;
    	}
    }
    
    /**
    * @return loaded bytes
    * @throws ForcedTerminationException 
     */
    public byte[] getBytes() throws ForcedTerminationException {
  	  return loadBytes(false);
    }

    /** 
     * @param forceToFile - move the loaded data to a temporary file
     * @return loaded bytes
     * @throws ForcedTerminationException 
     */
    public byte[] loadBytes(boolean forceToFile) throws ForcedTerminationException {
        awaitAsync();
        if (notFound) {
            return null;
        }
        if (bytes == null || isExpired()) {
            load();
            // the local file gave no data: reload from the provider
            if (bytes == null && file != null) { 
                // Clearing file makes the second load skip the file read and go straight to the
                // providers.
                file = null;
                load();
            }
        }
        byte[] result = bytes;
        if (dontCache) {
            bytes = null;
        }
        else if (cache.offloadToFiles || forceToFile) {
            writeToTempFile();
            bytes = null;
        }
        return result;
    }
    
    /**
     * Counts only in-memory bytes, so it returns 0 once they are offloaded or dropped; it does not
     * wait for an async load.
     */
    public int getLength() {
        return bytes != null ? bytes.length : 0;
    }

    public String getMimeType() {
        awaitAsync();
        return mimeType;
    }

    /**
     * null stays null; any other name goes through EncodingNames.normalize.
     */
    public String getEncoding() {
        awaitAsync();
        return encoding == null ? null 
                : EncodingNames.normalize(encoding);
    }

    /**
     * Only a call made before any load triggers one; after that the stored flag is returned as is.
     */
    public boolean isNotFound() throws ForcedTerminationException {
        awaitAsync();
        if (!attempted) {
            load();
        }
        return notFound;
    }
        	
    public boolean hasData() {
        awaitAsync();
        // && binds tighter than ||, so bytes in memory always count, while a file counts only
        // while dontCache is false.
        return bytes != null || file != null && !dontCache;
    }
    
    /**
     * The provider's directory flag wins; otherwise the file system is asked about the held file.
     */
    public boolean isDirectory() {
        awaitAsync();
        if (directory) {
            return true;
        }
        if (file != null) {
             return file.isDirectory();
        }
        return false;
    }
    
    /**
     * An expiryTime of 0 or less means the item never expires.
     */
    public boolean isExpired() {
        awaitAsync();
        if (expiryTime > 0 && System.currentTimeMillis() > expiryTime) {
        	return true;
        }
        return false;
    }
    
    /**
     * Acts only when a file is held and dontCache is false; a path without TEMP_PREFIX is logged
     * and kept rather than deleted.
     */
    public void deleteFile() {
        awaitAsync();
        if (file != null && !dontCache) {
            if (file.getAbsolutePath().indexOf(TEMP_PREFIX) < 0) {
                log(16, "attempt to remove non-TMP file: " + file.getAbsolutePath());
                return;
            }
            log(128, "remove file: " + file.getAbsolutePath());
            file.delete();
            file = null;
        }
    }

    public File getFile() {
        awaitAsync();
        return file;
    }

    /**
     * Copies bytes to a file, points file at it and sets dontCache. Font locations (.ttf, .otf,
     * .ttc_*, .woff*) get a file in java.io.tmpdir named after the last path segment in lower
     * case, so the same font can be reused across items. Everything else gets a fresh uniquely
     * named ".dat" file. IO errors are printed and leave file unchanged.
     */
    protected void writeToTempFile() {
      
      String extension;
      boolean isFont = false;

        // Nothing to do when a file already backs the item or there are no bytes.
        if (file != null || bytes == null) {
            return;
        }
        try {
            // a location without '.' (a data: URI) goes to the ".dat" branch below
            int dot = location.lastIndexOf('.');
            extension = dot < 0 ? null : location.substring(dot);
            if (extension != null) { 
                // Lower-casing lets ".TTF" match; any non-font extension is replaced by ".dat".
                extension = extension.toLowerCase();
                if (".ttf".equals(extension) || ".otf".equals(extension) || extension.startsWith(".ttc_") || extension.startsWith(".woff")) {
                    isFont = true;
                }
                else {
                    extension = ".dat";
                }
            }
            else {
                extension = ".dat";
            }
            File base = null;
            try {
                base = new File(System.getProperty("java.io.tmpdir"));
            }
            catch (Exception e) {
                // If tmpdir cannot be resolved, a font falls back to createTempFile like other
                // data.
                isFont = false;
            }
            File tmpFile = null;
            if (isFont) {
              // if it is font, cache it in the %TEMP%/<fontname> 
                String fontName = null;
                int separator = Math.max(location.lastIndexOf('/'), location.lastIndexOf('\\'));
                if (separator < 0) {
                    fontName = location;
                    tmpFile = new File(base, fontName);
                }
                else {
                  // If the character two places after the separator is ':', the separator moves
                  // forward one place, so the name starts one character later.
                  if (separator+2 < location.length() && location.charAt(separator+2) == ':') {
                    separator++;
                  }
                  // At least two characters must follow the separator; otherwise the font is
                  // handled like other data.
                  if (separator+2 < location.length()) {
                    fontName = location.substring(separator+1).toLowerCase();
                    tmpFile = new File(base, fontName);
                  }
                  else {
                    isFont = false;
                  }
                }
                // A same-named file of a different length holds another font, so "1_name",
                // "2_name", … are tried until one is absent or has a matching length. The lock on
                // cache serialises this search among items sharing the cache.
                if (tmpFile != null && tmpFile.exists() && tmpFile.length() != bytes.length) {
                  synchronized (cache) {
                    for (int suffixNumber = 1;;suffixNumber++) {
                      tmpFile = new File(base, suffixNumber + "_" + fontName);
                      if (!tmpFile.exists() || tmpFile.exists() && tmpFile.length() == bytes.length) {
                        break;
                      }
                    }
                  }
                }
            }
            if (!isFont) {
              tmpFile = File.createTempFile(TEMP_PREFIX, extension);
              tmpFile.deleteOnExit();
            }
            
            log(128, "write: " + location + " -> " + (tmpFile == null ? "null" : tmpFile.getAbsolutePath()));
            // A font file already present with the right length is reused without rewriting; a
            // createTempFile file is always written.
            if (!isFont || !tmpFile.exists()) {
              try (FileOutputStream fileOut = new FileOutputStream(tmpFile)) {
                fileOut.write(bytes);
              }
              tmpFile.deleteOnExit();
            }
          
            file = tmpFile;
            // With dontCache set, loadBytes and run drop the in-memory copy, and load later reads
            // it back from this file.
            dontCache = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the load on the loader thread, then drops or offloads the bytes as loadBytes does.
     * The finally block clears async whatever happens, so threads in awaitAsync are released even
     * when the load ends in an exception.
     */
    @Override
    public void run() {
        try {
            load();
            log(128, "async load completed: " + location);
            if (dontCache) {
                bytes = null;
            }
            else if (cache.offloadToFiles) {
                writeToTempFile();
                bytes = null;
            }
        }
        catch(ForcedTerminationException e) {
        }
        finally {
            async = false; 
        }
    }
    
    /**
     * Fills bytes, file, mimeType, encoding and directory, either from an existing file or from
     * the providers, and sets notFound when both bytes and file stay null. Returns at once if the
     * item is already not found.
     */
    protected void load() throws ForcedTerminationException {
        
        if (notFound) {
            return;
        }
        
        attempted = true;
        String loc = this.location;
        // A ".ttc_" suffix is cut at the last '_' for lookup, so "fonts/x.ttc_2" is requested as
        // "fonts/x.ttc". writeToTempFile still sees the full location, so each suffix gets its own
        // font file.
        if (loc != null && loc.indexOf(".ttc_") > 0) {
          loc = loc.substring(0, loc.lastIndexOf('_'));
        }

        // An existing file takes precedence: it is read into bytes in 2048-byte chunks and no
        // provider is consulted. On a read error, bytes keep their previous value.
        if (file != null && file.exists()) {
            log(128, "read:  " + loc + " <- " + file.getAbsolutePath());
            try (FileInputStream fileIn = new FileInputStream(file)) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int bytesRead = 0;
                for (;;) {
                    bytesRead = fileIn.read(buffer, 0, buffer.length);
                    if (bytesRead > 0) {
                        byteOut.write(buffer, 0, bytesRead);
                    }
                    if (bytesRead <= -1) {
                    	break;
                    }
                }
                byteOut.close();
                bytes = byteOut.toByteArray();
            }
            catch (IOException e) {
                if (logLevel >= 256) {
                    log(256, "CACHE cannot restore file: " + file.getAbsolutePath());
                }
            }
            return;
        }

        ResourceProvider candidate;
        boolean redirect;
        int i;
        boolean capable;
        
        redirect = true;
        
        // One budget shared by all redirects met in the provider search below.
        int redirectCount = MAX_REDIRECTS;
        
        while (redirect) {
            
            redirect = false;
        
        	if (provider == null) {
                
                capable = false;
        
                for (i = 0; i < cache.providers.length; ++i) {
                    candidate = cache.providers[i];
                    log(256, "try resource provider: " + 
                    		(candidate == null ? null : candidate.getClass().getName()));
	                try {
						if (candidate != null && candidate.canLoad(loc, cache)) {
						    log(128, "capable provider: " + candidate.getClass().getName());
						    capable = true;
						    if (async) {
						        try {
						            // An async load uses a fresh instance made through the
						            // no-argument constructor instead of the shared one in
						            // cache.providers; if the class cannot be defined, the search
						            // stops.
						            candidate = candidate.getClass().newInstance();
						        }
						        catch(NoClassDefFoundError e) {
						            log(8, "cannot instantiate " + candidate.getClass().getName());
						            break;
						        }
						    }
						    try {
		                        bytes = candidate.getResourceAsBytes(loc, cache);
	                            // A final URL reported by the provider is kept as redirectUrl even
	                            // when no redirect exception was thrown.
	                            if (candidate.finalUrl != null) {
	                                redirectUrl = candidate.finalUrl.toString();
	                            }
            				    if (bytes != null) {
		                            mimeType = candidate.getMime();
		                            dontCache = candidate.dontCache();
		                            file = candidate.localFile();
		                            encoding = candidate.getEncoding();
		                            // Only a provider that returned bytes is remembered for later
		                            // loads.
		                            provider = candidate;
		                            // a byte order mark overrides the provider's encoding
		                            String enc = detectEncoding();
		                            if (enc != null) {
		                                encoding = enc;
		                            }
		                            break;
	                            
		                        }
                                // Without bytes, a local file still counts as a result and ends
                                // the search; otherwise the next provider is tried.
                                file = candidate.localFile();
                                directory = candidate.isDirectory();
                                if (file != null) {
                                    break;
                                }
		                    }
		                    catch(RedirectException e) {
                                loc = e.url; 
                                provider = null;
		                        log(128, "Redirect: " + e.url);
                                // Post-decrement: with MAX_REDIRECTS at 5, the counts 5 to 1 pass,
                                // so five redirects are followed. On the sixth, redirect stays
                                // false and the search ends with loc set to the URL that was not
                                // followed.
                                if (redirectCount-- > 0) {
		                        	redirectUrl = e.url;
			                        redirect = true;
			                    }
		                        break;
		                    }
		                    catch (ForcedTerminationException e) {
		                        throw e;
		                    }
		                    catch (Exception e) {
		                        // Other failures call cache.testTermination, clear the candidate's
		                        // openResource and move on to the next provider.
		                        cache.testTermination();
		                        candidate.openResource = null;
		                        log(128, e.getMessage());
		                        if (logLevel >= 256) {
		                            e.printStackTrace();
		                        }
		                    }
		                }
	                } catch (ForcedTerminationException e) {
	                        throw e;
	                } catch (Exception e) {
	                        log(128, e.getMessage());
	                        if (logLevel >= 256) {
	                            e.printStackTrace();
	                        }
	                }
                }
                // Restarts the loop with the new loc and a fresh provider search.
                if (redirect) {
                    continue;
                }
                if (!capable) {
                    log(128, "no capable resource provider found to load " + loc);
                }
                
        	}
        	else {
        	    // The remembered provider is called directly; its local file and directory flag
        	    // are taken even when it returns no bytes.
        	    try {
                    log(512, "use resource provider: " + 
                    		(provider == null ? null : provider.getClass().getName()));
        	        
                    bytes = provider.getResourceAsBytes(loc, cache);
                    if (bytes != null) {
            	        mimeType = provider.getMime();
                        encoding = provider.getEncoding();
                        dontCache = provider.dontCache();
                        String enc = detectEncoding();
                        if (enc != null) {
                            encoding = enc;
                        }
            	    }
                    file = provider.localFile();
                    directory = provider.isDirectory();
            	}
        	    catch(RedirectException e) {
                    loc = e.url; 
                    // Clearing provider sends the next round through the provider search with the
                    // new location, where the redirect budget applies.
                    provider = null;
                    redirectUrl = e.url;
                    log(128, "Redirect: " + e.url);
                    redirect = true;
                    continue;
                }
        	    catch (IOException e) {
        	        log(128, e.getMessage());
                    if (logLevel >= 256) {
                        e.printStackTrace();
                    }
                }
            }
            // A round that ends without a redirect leaves the loop.
            break;
        }
        
        // For example, when every provider returns null and none offers a local file, the item is
        // logged at level 8 and marked not found.
        if (bytes == null && file == null) {
        	log(8, "" + loc + " not found / not readable");
        	notFound = true;
        }
        
    }

    /**
     * Length of the byte order mark found on a provider load; 0 if none was ever found, and not
     * reset when a later load has none.
     */
    public int getBomLength() {
        awaitAsync();
        return bomLength;
    }
    
    /**
     * Recognises standard byte order marks at the start of bytes and records their length; for
     * example, EF BB BF 3C gives "UTF8" with bomLength 3. Each check needs at least 2, 3 or 4
     * bytes; with no match it returns null and leaves bomLength unchanged. Called only after bytes
     * is non-null.
     */
    private String detectEncoding() {
        if (bytes.length < 2) {
            return null;
        }
        if ((0xFF & bytes[0]) == 0xFE && (0xFF & bytes[1]) == 0xFF) {
            bomLength = 2;
            return "UnicodeBig";
        }
        // FF FE 00 00 is the UTF-32LE mark, tested below
        if ((0xFF & bytes[0]) == 0xFF && (0xFF & bytes[1]) == 0xFE
                && !(bytes.length >= 4 && bytes[2] == 0 && bytes[3] == 0)) {
            bomLength = 2;
            return "UnicodeLittle";
        }
        if (bytes.length < 3) {
            return null;
        }
        if ((0xFF & bytes[0]) == 0xEF && (0xFF & bytes[1]) == 0xBB && (0xFF & bytes[2]) == 0xBF) {
            bomLength = 3;
            return "UTF8";
        }
        if (bytes.length < 4) {
            return null;
        }
        if ((0xFF & bytes[0]) == 0x00 && (0xFF & bytes[1]) == 0x00 && (0xFF & bytes[2]) == 0xFE && (0xFF & bytes[3]) == 0xFF) {
            bomLength = 4;
            return "UTF-32BE";
        }
        if ((0xFF & bytes[0]) == 0xFF && (0xFF & bytes[1]) == 0xFE && (0xFF & bytes[2]) == 0x00 && (0xFF & bytes[3]) == 0x00) {
            bomLength = 4;
            return "UTF-32LE";
        }
        return null;
    }
    
    /**
     * True only after setBytes has run.
     */
    public boolean isDataLoaded() {
    	awaitAsync();
        return dataLoaded;
    }

    /**
     * URL of the last followed redirect or a provider's final URL; null if there was neither.
     */
    public String getRedirectUrl() {
        awaitAsync();
        return redirectUrl;
    }
}
