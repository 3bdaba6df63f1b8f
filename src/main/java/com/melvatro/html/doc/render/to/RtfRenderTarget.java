/*
 * Turns a document into RTF in one call to renderTo: it builds an RtfRenderer sized from the
 * usable page width, lays out the root element, optionally applies styles that need anchor entry
 * indexes, then renders headers, footers and body twice before writing the output. topLeftLayer
 * and topRightLayer are rendered as headers and leftLayer and rightLayer as footers. The first
 * pass runs with available height 1 and the second with height 2, where headers and footers are
 * rendered deferred. Progress rises from 15 to 50, and termination is checked between stages.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Layer;
import com.melvatro.html.doc.render.RenderNode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class RtfRenderTarget extends OutputTarget
{

   private String format;

   public RtfRenderTarget(int resolution, String mode, String format, Vector<StatusMessage> statusMessages)
   {
      this.resolution = resolution;
      this.mode = mode;
      this.format = format;
      this.statusMessages = statusMessages;
   }


   /**
    * Sets only the resolution; type is not used, and mode, format and statusMessages stay unset.
    */
   public RtfRenderTarget(int resolution, int type)
   {
      this.resolution = resolution;
   }


   @Override
   public Result renderTo(DocumentContext document, MELVATRO melvatro, int defResolution, OutputStream out) throws IOException
   {
      melvatro.testTermination();
      Element rootElement = document.getRootElement();


      PageSize pageSize = getPageSize(1, 1);
      PageMargins pageMargins = getPageMargins(1, 1);
      // Usable width is page width minus left and right margins, e.g. 600 - 50 - 50 = 500; the
      // render resolution and scale factor are both derived from it.
      float usableWidth = pageSize.width - pageMargins.left - pageMargins.right;
      int renderResolution = renderResolution(defResolution, usableWidth);
      float factor = factor(renderResolution, usableWidth);

      // The height limit is Integer.MAX_VALUE, and the flag after statusMessages is true only for
      // the format "rtfwmf".
      RtfRenderer renderer = new RtfRenderer(melvatro, this, out, renderResolution, Integer.MAX_VALUE, pageSize, pageMargins, format, false, statusMessages, document.getPageSettings(), "rtfwmf".equals(format), document.getFileCache());
      document.setContextElement(renderer);


      renderer.setAuthor(author);
      renderer.reduceAvailableWidth((float) indent);
      renderer.applyScale(scale);
      renderer.setProgress(progress);
      renderer.setDefaultFont(defaultFont);
      renderer.setKeepTogether(document.hasContextElement());
      renderer.setSourceUrl(document.getUrl());

      melvatro.testTermination();
      // The document's author is used only when no author was configured, so a configured author
      // takes precedence.
      if (author == null)
      {
         String documentAuthor = document.getAttribute("author");
         if (documentAuthor != null) renderer.setAuthor(documentAuthor);
      }
      String value;
      if ((value = document.getAttribute("description")) != null) renderer.addInfo(value);
      if ((value = document.getAttribute("subject")) != null) renderer.addInfo(value);
      if ((value = document.getAttribute("keywords")) != null) renderer.setKeywords(value);

      root=renderRoot(rootElement,false,null,null,new Position(),renderer,document);

      if (progress != null) progress.report(15, null);

      // Root spacing is computed after the preferred-width pass only when renderPages reports no
      // overflow.
      int overflow = renderPages(1, 1, null,  0, root.getHeight(), factor, false, true, renderer);

      if (progress != null) progress.report(20, null);

      root.runPass(RenderNode.Pass.PreferredWidth);

      if (overflow == 0) root.computeSpacing();

      if (progress != null) progress.report(25, null);


      // reset keeps entries, so collectAnchorPages still sees the positions from layout; the
      // resulting anchor indexes go to the style resolver before the ApplyComputed pass. A second
      // reset clears the stacks and flags again before rendering.
      if (document.hasContextElement())
      {
         renderer.reset();
         HashMap<String, String> anchors = new HashMap<String, String>();
         renderer.collectAnchorPages(anchors);

         document.getStyleResolver().applyStyles(renderer, anchors);

         styler.runPass(RenderNode.Pass.ApplyComputed);

         renderer.reset();
         if (progress != null) progress.report(35, null);

      }

      Layer topLeftLayer = getLayer(1,1, Integer.MAX_VALUE, 0);
      Layer topRightLayer =getLayer(2,2, Integer.MAX_VALUE, 0);
      Layer leftLayer = getOverlay(1,1, Integer.MAX_VALUE, 0);
      Layer rightLayer =getOverlay(2,2, Integer.MAX_VALUE, 0);


      // Each left layer gets origin (0,0) and each right layer (1,0) before its ApplyComputed
      // pass.
      if (topLeftLayer !=null)
      {
        topLeftLayer.setOrigin(0, 0);
        topLeftLayer.runPass(RenderNode.Pass.ApplyComputed);
      }
      if (topRightLayer !=null)
      {
        topRightLayer.setOrigin(1, 0);
        topRightLayer.runPass(RenderNode.Pass.ApplyComputed);
      }
      if (leftLayer !=null)
      {
        leftLayer.setOrigin(0, 0);
        leftLayer.runPass(RenderNode.Pass.ApplyComputed);
      }
      if (rightLayer !=null)
      {
        rightLayer.setOrigin(1, 0);
        rightLayer.runPass(RenderNode.Pass.ApplyComputed);
      }


      // Safe sorting drops entries at position 0 before the first rendering pass.
      renderer.sortEntries(true);
      renderer.setAvailableHeight(1);


      if (topLeftLayer!=null || topRightLayer!=null)
      {
         // When the left and right layer are the same object, only the right branch renders it, so
         // a shared layer is written once.
         if (topLeftLayer!=null && topLeftLayer!=topRightLayer)
         {
            renderer.selectHeader(true);
            topLeftLayer.render();
            renderer.endHeaderFooter();
         }


         if (topRightLayer!=null)
         {
            renderer.selectHeader(false);
            topRightLayer.render();
            renderer.endHeaderFooter();

         }

      }


      if (leftLayer!=null || rightLayer!=null)
      {
         if (leftLayer!=null && leftLayer!=rightLayer)
         {
            renderer.selectFooter(true);
            leftLayer.render();
            renderer.flushOverlay();
         }


         if (rightLayer!=null)
         {
            renderer.selectFooter(false);
            rightLayer.render();
            renderer.flushOverlay();
         }

      }

      melvatro.testTermination();

      renderer.setColor(HtmlDocument.colorLookup("black"));
      root.render();

      melvatro.testTermination();


      // Repeat pass is on only when a separate left header or left footer exists.
      renderer.setRepeatPass((topLeftLayer!=null && topLeftLayer != topRightLayer) || (leftLayer!=null && leftLayer != rightLayer));

      renderer.setAvailableHeight(2);

      // Second pass: headers are rendered right before left, footers left before right, all
      // deferred, then the body is rendered again.
      if (topLeftLayer!=null || topRightLayer!=null)
      {
         renderer.setDeferred(true);
         if (topRightLayer!=null)
         {
            renderer.selectHeader(false);
            topRightLayer.render();
            renderer.endHeaderFooter();

         }

         if (topLeftLayer!=null && topLeftLayer!=topRightLayer)
         {
            renderer.selectHeader(true);
            topLeftLayer.render();
            renderer.endHeaderFooter();
         }
         renderer.setDeferred(false);
      }


      if (leftLayer!=null || rightLayer!=null)
      {
         renderer.setDeferred(true);
         if (leftLayer!=null && leftLayer!=rightLayer)
         {
            renderer.selectFooter(true);
            leftLayer.render();
            renderer.flushOverlay();
         }

         if (rightLayer!=null)
         {
            renderer.selectFooter(false);
            rightLayer.render();
            renderer.flushOverlay();
         }


         renderer.setDeferred(false);
      }

      renderer.setColor(HtmlDocument.colorLookup("black"));
      if (progress != null) progress.report(40, null);

      root.render();

      if (progress != null) progress.report(45, null);

      // Output reaches the stream only here, after both passes.
      renderer.writeTo(out);
      if (progress != null) progress.report(50, null);

      return Result.Done;
   }

}
