package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontFile;
import com.melvatro.fonts.FontInfo;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfEntity;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A document built from layout: pages through prepareNextPage, fonts embedded as Type0 fonts,
 * form templates and outline items (bookmarks).
 */
public class PdfDocumentBuilder extends PdfDocument {

    // By font file, so the sizes derived from one face share one embedded font.
    private final LinkedHashMap<FontFile, FontResource> fonts = new LinkedHashMap<>();
    private OutlineItem outlines;
    // The open outline path: the last item of each level above the next one.
    private final ArrayList<OutlineItem> outlinePath = new ArrayList<>();

    public PdfDocumentBuilder(String producer, FontCache fontCache) {
        super(producer, fontCache);
        templates = new HashMap<>();
    }

    /**
     * The document's font for a FontInfo: a Type0 font with Identity-H codes, whose subset,
     * widths and ToUnicode map are written with the document. Use it with PdfPage.setFont.
     */
    public FontResource getFont(FontInfo fontInfo) {
        // Loaded first because the font map is keyed by the file; without this, the key would be
        // null.
        if (fontInfo.fontFile == null) fontInfo.loadFontFile();
        // A second FontInfo of the same face gets the first one's font, built with the first
        // FontInfo.
        return fonts.computeIfAbsent(fontInfo.fontFile, file -> new Type0FontWriter(store, fontInfo, true, true, false));
    }

    public PdfTemplate createTemplate(String resourceName, float width, float height) {
        PdfTemplate template = new PdfTemplate(store, resourceName, width, height);
        templates.put(resourceName, template);
        return template;
    }

    /**
     * Adds a bookmark to the point at render height y of the page. Levels nest: an item goes
     * under the latest item of a lower level (level 1 items under the outline root).
     */
    public OutlineItem addOutlineItem(String title, int level, PdfPage page, float y) throws PdfException {
        // The root is made on the first bookmark, so a document without bookmarks has no /Outlines
        // and keeps its page mode.
        if (outlines == null) {
            outlines = new OutlineItem(store, this, 0);
            store.add(outlines);
            // The root is made at level 0, has no Title, and is typed /Outlines rather than as an
            // item.
            outlines.remove("Title");
            outlines.put("Type", new PdfName("Outlines"));
            catalog.put("Outlines", new PdfReference(outlines.objectNumber, store));
            catalog.put("PageMode", new PdfName("UseOutlines"));
        }
        // Items at the same or a deeper level are popped: after levels 1, 2, 3, a new 2 goes under
        // the 1, and a level at or below every open item goes under the root.
        while (!outlinePath.isEmpty() && outlinePath.get(outlinePath.size() - 1).level >= level) {
            outlinePath.remove(outlinePath.size() - 1);
        }
        OutlineItem parent = outlinePath.isEmpty() ? outlines : outlinePath.get(outlinePath.size() - 1);
        OutlineItem item = new OutlineItem(store, this, null, title, level);
        store.add(item);
        item.put("Dest", getDestination(page, y));
        parent.addChild(item);
        // Kept open so that later, deeper items nest under it.
        outlinePath.add(item);
        return item;
    }

    /** The point at render height y of the page: [page /XYZ left top 0]. */
    public PdfArray getDestination(PdfPage page, float y) {
        PdfArray dest = new PdfArray(store);
        dest.add(new PdfReference(page.objectNumber, store));
        dest.add(new PdfName("XYZ"));
        // Left is the page's left edge at x 0; a zoom of 0 keeps the viewer's current zoom.
        dest.add(new PdfReal(page.toDeviceX(0)));
        dest.add(new PdfReal(page.toDeviceY(y)));
        dest.add(new PdfInteger(0));
        return dest;
    }

    /** Keeps dest under name among the document's named destinations (the catalog's Dests). */
    public void addNamedDestination(String name, PdfArray dest) {
        // Dests is created on first use, and a name used again replaces its earlier destination.
        PdfDictionary dests = (PdfDictionary) catalog.get("Dests");
        if (dests == null) {
            dests = new PdfDictionary(store);
            catalog.put("Dests", dests);
        }
        dests.put(name, dest);
    }

    /**
     * The fonts' own objects are created first, when every glyph shown is known, so they are
     * numbered and written with the rest.
     */
    @Override
    public void writeDocument(OutputStream stream, PdfDocument source, boolean prepend, String userPassword,
                              int allowed) throws IOException {
        // refMap starts empty and is not passed on to super.writeDocument.
        HashMap<PdfEntity, PdfReference> refMap = new HashMap<>();
        // The LinkedHashMap keeps insertion order, so fonts are completed in the order they were
        // first requested.
        for (FontResource font : fonts.values()) {
            font.writeObjects(refMap);
        }
        super.writeDocument(stream, source, prepend, userPassword, allowed);
    }
}
