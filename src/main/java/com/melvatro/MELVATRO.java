package com.melvatro;

import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.StyleResolver;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.OutputTarget;
import com.melvatro.html.doc.render.to.PdfRenderTarget;
import com.melvatro.html.parser.HtmlTags;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

/**
 * The public rendering API: one instance per rendering job.
 */
public class MELVATRO {

    private static final String VERSION = "1.0";

    public static final int DEFAULT_HTML_WIDTH = 1024;

    /** The fonts of the job; its fileCache loads sources, style sheets and font files. */
    public FontCache fontCache = new FontCache(new FileCache((short) 8));

    private int htmlWidth = DEFAULT_HTML_WIDTH;

    private OutputTarget outputTarget;

    private boolean bookmarks;

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Throws once the thread that renders has been interrupted, so that a job can be stopped.
     */
    public void testTermination() throws ForcedTerminationException {
        // isInterrupted leaves the flag set, so every later check on this thread throws as well.
        if (Thread.currentThread().isInterrupted()) {
            throw new ForcedTerminationException();
        }
    }

    /** The width in px of the virtual browser window: the layout width and media query width. */
    public void setHtmlWidth(int htmlWidth) {
        this.htmlWidth = htmlWidth;
    }

    /** The target that writes the document, such as an RtfRenderTarget; PDF when none is set. */
    public void setOutputTarget(OutputTarget outputTarget) {
        this.outputTarget = outputTarget;
    }

    /** Whether h1-h6 become bookmarks (outline items) of the PDF. */
    public void setBookmarks(boolean bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * Renders the sources, loaded through the FileCache, into one document, each from a new page.
     */
    public void render(URL[] sources, OutputStream out) throws IOException {
        // The document URL is the first source's, before any redirect; an empty array throws here.
        DocumentContext document = newDocument(sources[0]);
        for (int i = 0; i < sources.length; i++) {
            testTermination();
            // With canAsync false the cache never hands this item to its async loader.
            CacheItem item = fontCache.fileCache.getItem(sources[i].toString(), false);
            byte[] bytes = item.getBytes();
            if (bytes == null) {
                throw new FileNotFoundException(sources[i] + " not found");
            }
            // Relative links of a redirected source resolve against where it ended up, not against
            // the requested URL.
            URL url = item.getRedirectUrl() == null ? sources[i] : new URL(item.getRedirectUrl());
            // The byte-order mark is skipped, so the parser sees only the text; a 3-byte UTF-8
            // mark gives offset 3 and length bytes.length - 3.
            int bom = item.getBomLength();
            Document html = Jsoup.parse(new ByteArrayInputStream(bytes, bom, bytes.length - bom),
                    item.getEncoding(), url.toString());
            // The index decides whether this source becomes the root or only contributes its body.
            addSource(document, html, url, i);
        }
        renderDocument(document, out);
    }

    /**
     * Renders HTML read from the readers into one document, each from a new page; relative links
     * resolve against base.
     */
    public void render(Reader[] sources, OutputStream out, URL base) throws IOException {
        // base becomes the document URL as given, also when null.
        DocumentContext document = newDocument(base);
        for (int i = 0; i < sources.length; i++) {
            testTermination();
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            // The readers are read to their end but never closed; the caller keeps them.
            for (int n; (n = sources[i].read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            addSource(document, Jsoup.parse(text.toString(), base == null ? "" : base.toString()), base, i);
        }
        renderDocument(document, out);
    }

    /**
     * Bookmarks and width are taken once per render, so changing them during a render does not
     * affect that document.
     */
    private DocumentContext newDocument(URL url) {
        DocumentContext document = new DocumentContext(fontCache);
        document.setUrl(url);
        document.setBookmarks(bookmarks);
        document.setStyleResolver(new StyleResolver(document, htmlWidth));
        return document;
    }

    /**
     * The first source gives the root and head, and its head's named meta tags as properties; a
     * later one adds its body, which breaks the page.
     */
    private void addSource(DocumentContext document, Document html, URL base, int index) throws IOException {
        // jsoup always creates an html element, so child(0) is the root of every parsed source.
        Element root = Element.build(html.child(0));
        document.getStyleResolver().resolve(root, base, index > 0);
        if (index == 0) {
            document.setRootElement(root);
            document.setHeadElement(root.getChildElement(HtmlTags.HEAD));
            for (org.jsoup.nodes.Element meta : html.select("head > meta[name][content]")) {
                // Names are lower-cased, so "Author" and "author" give the same property key.
                document.addProperty(meta.attr("name").toLowerCase(), meta.attr("content"));
            }
        } else {
            // From later sources only the body is added; their head and meta tags are not kept.
            document.getRootElement().addChild(root.getChildElement(HtmlTags.BODY));
        }
    }

    private void renderDocument(DocumentContext document, OutputStream out) throws IOException {
        // A target set with setOutputTarget is used by every later render of this instance.
        OutputTarget target = outputTarget != null ? outputTarget : new PdfRenderTarget();
        target.renderTo(document, this, htmlWidth, out);
    }
}
