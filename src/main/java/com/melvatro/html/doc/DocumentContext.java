/*
 * Holds the per-document state that rendering reads: root and head elements, title, URLs, page
 * settings, charset, caches, the render target and many on/off options. The constructor takes
 * defaults for three options from system properties, and configure later overrides them from a
 * Properties object, so calling order decides which value wins. intern shares equal Style
 * instances through a bounded list. addProperty gathers named hints as comma-joined strings for
 * getAttribute. Most remaining members are plain accessors for fields that no method here uses.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.Section;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.parser.HtmlTags;
import com.melvatro.util.Layout;
import com.melvatro.util.Settings;
import com.melvatro.util.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DocumentContext {

    private  RenderTarget renderTarget;
    /**
     * No setter changes this field, so isEnabled always returns true.
     */
    private boolean enabled = true;
    private Element rootElement;
    private Element headElement;
    private Section contextElement;
    private Settings.SettingsValues pageSettings;
    private String title;
    private String baseUrl;
    private URL url;
    private int counter;
    private int offset;
    /**
     * Stays -1 until setScale is called.
     */
    private double scale = -1;
    private int pageRotation;
    private boolean generateTooltips;
    private boolean embedded;
    private boolean keepWhitespace;
    private boolean privateFlag;
    private boolean wrapped;
    private boolean forceRtl;
    private Layout layout;
    /**
     * Created lazily by addProperty; maps each hint name to a comma-joined String of its values.
     */
    private HashMap attributes;
    private boolean debug;
    private boolean bookmarks;
    private boolean embedFonts;
    private boolean keepAspect;
    private boolean pageNumbering;
    private boolean fixedPageSize;
    private boolean unicode;
    private String charset;
    private String encodedCharset;
    Properties properties;
    private FontCache fontCache;
    private short resolution;
    /**
     * Holds Integer page numbers; hasPageBeyond casts each entry to Integer.
     */
    public HashSet pageBreaks = new HashSet();
    private boolean idsAsDestinations;
    private boolean interfaceFlag;
    /**
     * Style instances shared by intern; it holds at most 250 entries, and later styles that match
     * none of them are not added.
     */
    private ArrayList<Style> styleCache;
    private boolean hyphenate;
    /**
     * Public and separate from counter: resetCounter and incrementCounterValue change this field,
     * while getCounter and setCounter use counter.
     */
    public int counterValue = 0;
    private boolean autoDetect = true;
    public boolean backgroundPatterns = true;
    /**
     * Returned by getMarker until setMarker replaces it; nothing in this class reads it.
     */
    private String marker = "###";
    private boolean autoBreak;
    private boolean noBorders;
    private boolean strict;

    public DocumentContext(FontCache fontCache) {
        this.fontCache = fontCache;
        // The initial capacity matches the 250-entry limit applied in intern.
        styleCache = new ArrayList(250);
        // Each system property read sits in its own try block, so a SecurityException from
        // System.getProperty keeps that field at its default and does not stop the remaining
        // reads.
        try {
            idsAsDestinations = "true".equals(System.getProperty("melvatro.ids.as.destinations","true"));
        } catch (Exception e) {
            // nothing to do
        }
        try {
            forceRtl = "true".equalsIgnoreCase(System.getProperty("melvatro.force.rtl","false"));
        } catch (Exception e) {
            // nothing to do
        }
        try {
            backgroundPatterns = "true".equalsIgnoreCase(System.getProperty("melvatro.background.as.patterns","true"));
        } catch (Exception e) {
            // nothing to do
        }
    }

    /**
     * reduces instances of flyweight Styles
     *
     * @param style a instance to try to intern to
     * @return interned Style
     */
    public Style intern(Style style) {
        // The key is computed once per Style and kept on it, so later calls reuse it.
        if (style.cacheKey == null) {
           style.cacheKey = (style.toString() + "|" + style.getAttributesKey());
        }

        // Linear search, so matching depends on Style.equals.
        int index = styleCache.indexOf(style);
        if (index < 0) {
            // Once 250 styles are cached, a style with no match is returned unshared.
            if (styleCache.size() < 250) {
                styleCache.add(style);
                return style;
            } else {
                // Clearing the key here means it is rebuilt if the same style is passed in again.
                style.cacheKey = null;
                return style;
            }
        } else {
            return styleCache.get(index);
        }
    }

    public boolean isForceRtl() {
        return forceRtl;
    }

    public void setForceRtl(boolean forceRtl) {
        this.forceRtl = forceRtl;
    }

    /**
     * stores special processing hints. Accumulates values in a single String joined by comma
     *
     * @param name     hint's name
     * @param property the value
     */
    public void addProperty(String name, String property) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        // Values are appended: addProperty("a", "x") followed by addProperty("a", "y") leaves "a"
        // mapped to "x,y".
        String old = (String) attributes.get(name);
        if (old != null) {
            property = old + "," + property;
            attributes.put(name, property);
        } else {
            attributes.put(name, property);
        }
    }

    public String getAttribute(String attr) {
        // Null both before any hint is added and for a name that was never stored.
        if (attributes == null) {
            return null;
        }
        return (String) attributes.get(attr);
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setTitle(String s) {
        title = s;
    }

    public Element getRootElement() {
        return rootElement;
    }

    public void setHeadElement(Element pElement) {
        // Once a non-null head is set, later calls are ignored; a null argument leaves the slot
        // open for a later call.
        if (headElement != null) {
            return;
        }
        headElement = pElement;
    }

    public Element getHeadElement() {
        return headElement;
    }

    public void setRootElement(Element pElement) {
        // Same first-non-null-wins rule as setHeadElement.
        if (rootElement != null) {
            return;
        }
        rootElement = pElement;
    }

    public float getFontSize() {
        // Before a root is set, the element class default is used.
        if (rootElement == null) {
            return Element.DEFAULT_FONT_SIZE;
        }
        return rootElement.getFontSize();
    }

    public String getTitle() {
        // A title that is null or only whitespace falls through to the document search, and a
        // title found there replaces it.
        if (title != null) {
            if (title.trim().length() > 0) {
                return title;
            }
        }

        if (rootElement == null) {
            return null;
        }
        // Searches only direct children of the root for HEAD and then direct children of each HEAD
        // for TITLE; the first TITLE found is cached in title, so later calls return it straight
        // away.
        int n = rootElement.getChildCount();
        for (int i = 0; i < n; i++) {
            ElementNode node = rootElement.getChild(i);
            if (node.getTag() == HtmlTags.HEAD) {
                int nn = node.getChildCount();
                for (int j = 0; j < nn; j++) {
                    ElementNode tnode = node.getChild(j);
                    if (tnode.getTag() == HtmlTags.TITLE) {
                        title = tnode.getText();
                        return title;
                    }
                }
            }
        }
        return null;
    }

    public int getRootCount() {
        // Falls back to 1 before a root is set.
        if (rootElement != null) {
            return rootElement.getPageCount();
        }
        return 1;
    }

    public void applyDefaults(final Map pDefaults, final int type) {
    }

    /**
     * Sets media usage for resolution awareness.
     */
    public void setResolution(final short pResolution) {
        resolution = pResolution;
    }

    /**
     * Gets the expected media resolution.
     */
    public short getResolution() {
        return resolution;
    }

    public FileCache getFileCache() {
        // Depends on the FontCache passed to the constructor; with a null cache this call throws
        // NullPointerException.
        return fontCache.fileCache;
    }

    public FontCache getFontCache() {
        return fontCache;
    }

    public boolean isPageNumbering() {
        return pageNumbering;
    }

    public void setPageNumbering(boolean pPageNumbering) {
        pageNumbering = pPageNumbering;
    }

    public boolean isKeepAspect() {
        return keepAspect;
    }

    public void setKeepAspect(boolean pKeepAspect) {
        keepAspect = pKeepAspect;
    }

    public boolean isEmbedFonts() {
        return embedFonts;
    }

    public void setEmbedFonts(boolean pEmbedFonts) {
        embedFonts = pEmbedFonts;
    }

    public boolean isBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(boolean pBookmarks) {
        bookmarks = pBookmarks;
    }

    public boolean hasContextElement() {
        return contextElement != null;
    }

    public Section getContextElement() {
        return contextElement;
    }

    public void setContextElement(Section contextElement) {
        this.contextElement = contextElement;
    }

    public void setPageSettings(Settings.SettingsValues pageSettings) {
        this.pageSettings = pageSettings;
    }

    public Settings.SettingsValues getPageSettings() {
        return pageSettings;
    }

    public int getPageRotation() {
        return pageRotation;
    }

    public void setPageRotation(int rotation) {
        pageRotation = rotation;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int pOffset) {
        offset = pOffset;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public boolean isFixedPageSize() {
        return fixedPageSize;
    }

    public void setFixedPageSize(boolean fixedPageSize) {
        this.fixedPageSize = fixedPageSize;
    }

    public int getDefaultFontSize() {
        return 16;
    }

    public String getDefaultFontFamily() {
       
        return "Serif";
    }

    public String getCharset() {
        return charset;
    }

    public String getEncodedCharset() {
        return encodedCharset;
    }

    public void setCharset(String charset, String encodedCharset) {
        this.charset = charset;
        // A null encoded charset is replaced by a fixed default, and the chosen string is then
        // passed through TextUtils.encodeCharset, so getEncodedCharset returns the encoded form,
        // not the argument.
        this.encodedCharset = encodedCharset != null ? encodedCharset
                : "!-~";
        this.encodedCharset = TextUtils.encodeCharset(this.encodedCharset);
    }

    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public boolean hasPageBeyond(final int pOffset) {
        // True if any recorded break page is strictly greater than the offset: with breaks {2, 5},
        // an offset of 4 gives true and an offset of 5 gives false.
        for (Iterator i = pageBreaks.iterator(); i.hasNext(); ) {
            Integer iPage = (Integer) i.next();
            if (iPage.intValue() > pOffset) {
                return true;
            }
        }
        return false;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean pDebug) {
        debug = pDebug;
    }

    public String getConfigProperty(String key) {
        // Null until configure has been given a Properties object.
        if (properties == null) {
            return null;
        }
        return properties.getProperty(key);
    }

    public void setHyphenate(boolean hyphenate) {
        this.hyphenate = hyphenate;
    }

    public void configure(Properties properties) {
        // Stored even when null; a null argument clears getConfigProperty and changes no other
        // option.
        this.properties = properties;
        if (properties != null) {
            String ids = properties.getProperty("melvatro.ids.as.destinations", null);
            // Changes idsAsDestinations only when the key is present, so the constructor's value
            // stays otherwise; the test is case-sensitive, so "TRUE" counts as false.
            if (ids != null) {
                idsAsDestinations = "true".equals(ids);
            }
            // Always reset, to false when the key is absent.
            generateTooltips = "true".equals(properties.getProperty("melvatro.generate.tooltips", "false"));
            // Can only turn patterns off: once false, from the system property or an earlier
            // configure, it stays false.
            if (backgroundPatterns) {
                backgroundPatterns = "true".equalsIgnoreCase(properties.getProperty("melvatro.background.as.patterns", "true"));
            }
            // Unconditionally overrides forceRtl, including any value from the system property or
            // setForceRtl, and defaults to false when the key is absent.
            forceRtl = "true".equalsIgnoreCase(properties.getProperty("melvatro.force.rtl", "false"));
        }
    }

    public void resetCounter() {
        counterValue = 0;
    }

    public void incrementCounterValue() {
        counterValue++;
    }

    public boolean isIdsAsDestinations() {
        return idsAsDestinations;
    }

    public boolean isGenerateTooltips() {
        return generateTooltips;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isKeepWhitespace() {
        return keepWhitespace;
    }

    public void setKeepWhitespace(boolean keepWhitespace) {
        this.keepWhitespace = keepWhitespace;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() {
        return layout;
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public boolean isInterfaceFlag() {
        return interfaceFlag;
    }

    public void setInterfaceFlag(boolean interfaceFlag) {
        this.interfaceFlag = interfaceFlag;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getMarker() {
        return marker;
    }

    public void setAutoBreak(boolean autoBreak) {
        this.autoBreak = autoBreak;
    }

    public boolean isAutoBreak() {
        return autoBreak;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setNoBorders(boolean b) {
        noBorders = b;
    }

    public boolean isNoBorders() {
        return noBorders;
    }

    public void setStrict(final boolean pStrict) {
        strict = pStrict;
    }

   public boolean isStrict() {
        return strict;
    }

    private StyleResolver styleResolver;

    public StyleResolver getStyleResolver() {
        return styleResolver;
    }

    public void setStyleResolver(StyleResolver styleResolver) {
        this.styleResolver = styleResolver;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public void setRenderTarget(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }
}
