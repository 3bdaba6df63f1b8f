/*
 * Produces the PDF in stages: it derives the layout width and points-per-unit factor from the
 * first page's geometry, lays the box tree out once, and cuts it into pages whose bottoms become
 * the renderer's entries. It then paints the whole tree once per page, and the renderer clips to
 * that page's band. Anchor pages are gathered before painting, and destinations are attached after
 * every page exists.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.pdf.builder.PdfDocumentBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The PDF output: lays the document out in the layout width, cuts it into pages and paints each
 * page through a PdfRenderer into a PdfDocumentBuilder.
 */
public class PdfRenderTarget extends OutputTarget {

    @Override
    public Result renderTo(DocumentContext document, MELVATRO melvatro, int defResolution, OutputStream out) throws IOException {
        melvatro.testTermination();
        Element rootElement = document.getRootElement();
        // Page 1 of 1 fixes the width and page height for the whole layout; later pages only pass
        // their own size to startPage.
        PageSize pageSize = getPageSize(1, 1);
        PageMargins margins = getPageMargins(1, 1);
        float usableWidth = pageSize.width - margins.left - margins.right;
        int renderResolution = renderResolution(defResolution, usableWidth);
        float factor = factor(renderResolution, usableWidth);
        // The content height is turned into render units: with factor 0.7407407, 700 points of
        // height gives 945 units per page.
        float pageHeight = (pageSize.height - margins.top - margins.bottom) / factor;

        PdfDocumentBuilder pdf = new PdfDocumentBuilder(MELVATRO.getVersion(), document.getFontCache());
        PdfRenderer renderer = new PdfRenderer(melvatro, this, pdf, renderResolution, pageHeight, margins, factor,
                document.isBookmarks(), statusMessages);
        document.setContextElement(renderer);
        renderer.setAuthor(author != null ? author : document.getAttribute("author"));
        renderer.reduceAvailableWidth((float) indent);
        renderer.setProgress(progress);
        renderer.setDefaultFont(defaultFont);
        renderer.setSourceUrl(document.getUrl());

        // The returned box is stored in root, which renderPages walks for break units.
        root = renderRoot(rootElement, false, null, null, new Position(), renderer, document);
        if (progress != null) progress.report(30, null);
        // the last page reaches down to the lowest absolutely placed block too
        int end = Math.max(root.getHeight(), absoluteBottom(root));
        renderPages(1, rootElement.getPageCount(), null, 0, end, factor, true, true, renderer);
        renderer.sortEntries(true);
        // the anchors' pages; links to their names go inside the document
        HashMap<String, String> anchors = new HashMap<String, String>();
        renderer.collectAnchorPages(anchors);
        document.getStyleResolver().applyStyles(renderer, anchors);

        List<RenderTarget.SortEntry> pages = renderer.entries;
        // Each entry's position is that page's bottom, and top carries over from the previous one,
        // so the pages tile the document from 0 to end.
        int top = 0;
        for (int i = 0; i < pages.size(); i++) {
            melvatro.testTermination();
            int bottom = pages.get(i).getPosition();
            renderer.startPage(i + 1, getPageSize(i + 1, pages.size()), top, bottom);
            root.render();
            renderer.endPage();
            top = bottom;
            // Painting reports 30 to 90 percent; with 3 pages and integer division, the reports
            // are 50, 70 and 90.
            if (progress != null) progress.report(30 + 60 * (i + 1) / pages.size(), null);
        }
        // This runs after the loop because internal links get their destinations only once every
        // page exists.
        renderer.addDestinations(anchors);
        if (document.getTitle() != null) pdf.setInfoEntry("Title", document.getTitle());
        if (renderer.documentOptions.get("author") != null) pdf.setInfoEntry("Author", renderer.documentOptions.get("author"));
        pdf.write(out);
        if (progress != null) progress.report(100, null);
        return Result.Done;
    }
}
