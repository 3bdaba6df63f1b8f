/*
 * Builds one page dictionary of a PDF being written and writes drawing operators into its content
 * stream. Drawing code wraps its work in beginPaint and endPaint. These save the graphics state,
 * clip to the margin box and set a matrix that maps top-down render units, multiplied by scale,
 * into bottom-up device space. toDeviceX and toDeviceY apply the same mapping to annotation and
 * pattern rectangles. Fonts, images, patterns and annotations go into the Resources and Annots
 * entries, which are created on first use. showText keeps one BT/ET text object open across
 * consecutive calls, any other appendContent closes it first, and closeGraphics later balances
 * text and saved states, while write adds group, colour-space and clip-prefix entries just before
 * serialising.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontFile;
import com.melvatro.fonts.FontInfo;
import com.melvatro.fonts.Glyph;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.PatternSource;
import com.melvatro.html.doc.util.ElementBox;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfIndirectObject;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfResolvedObject;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfTextObject;
import com.melvatro.pdf.parser.obj.PdfValue;
import com.melvatro.util.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The page is the dictionary itself: setEntry and put write straight into the entries that
 * super.write serialises.
 */
public class PdfPage extends PdfDictionary {
    /**
     * Copied from PageSize; the MediaBox keeps only the integer part, so a width of 595.5 becomes
     * 595 there, while drawing code uses the unrounded value.
     */
    public float pageWidth;
    public float pageHeight;
    /**
     * Consulted for trimmed, labColor, createColorSpaces and log; the one-argument constructors
     * leave it null, and write treats such pages differently.
     */
    PdfDocument document;

    /**
     * Set only by the full constructor; getResources reads the Resources entry instead, so it also
     * works on pages wrapped around a parsed dictionary.
     */
    public PdfDictionary resources;
    public PdfDictionary fonts;
    public PdfDictionary colorSpaces;
    public PdfArray procSet;
    /**
     * Target of appendContent and appendText; it must be set through setContentStream before any
     * drawing.
     */
    public PdfStream contentStream;
    /**
     * Written as StructParents and also read by setLayout as the page parity.
     */
    public int structParentId;
    protected PageMargins margins;
    /**
     * Render-to-device factor; the constructor multiplies the paddings by it, so the padding
     * fields hold device units.
     */
    protected float scale;
    protected boolean rotated;
    protected float topPadding;
    protected float bottomPadding;
    protected float extraPadding;
    /**
     * When positive, replaces the margin-derived clip width, but only in prependPageSetup.
     */
    protected double clipWidth;
    /**
     * While true, applyClip, applyPageTransform and toDeviceY leave the padding offsets out.
     */
    protected boolean backgroundActive;
    /**
     * Set only by appendText; prependPageSetup does nothing until it is true.
     */
    protected boolean hasContent;
    /**
     * Set by both addAnnotation overloads; write then adds a transparency group.
     */
    public boolean hasAnnotations;

    /**
     * Fills the fixed page entries: Type, a MediaBox from the origin, an empty Contents array that
     * setContentStream extends, StructParents, and a Resources dictionary holding an empty Font
     * dictionary and a ProcSet. Paddings are stored scaled, so a topPadding of 20 at scale 0.5 is
     * kept as 10.
     */
    public PdfPage(PdfWriter writer, PageSize pageSize, PageMargins margins, boolean rotated, float scale,
                   float topPadding, float bottomPadding, float extraPadding, int structParentId,
                   PdfDocument document) {
        super(writer);
        pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        this.margins = margins;
        this.scale = scale;
        this.rotated = rotated;
        this.structParentId = structParentId;
        this.topPadding = topPadding * scale;
        this.bottomPadding = bottomPadding * scale;
        this.extraPadding = extraPadding * scale;
        this.document = document;
        setEntry("Type", new PdfName("Page"));
        PdfArray mediaBox = new PdfArray(writer);
        mediaBox.add(new PdfInteger(0));
        mediaBox.add(new PdfInteger(0));
        mediaBox.add(new PdfInteger((int) pageWidth));
        mediaBox.add(new PdfInteger((int) pageHeight));
        setEntry("MediaBox", mediaBox);
        setEntry("Contents", new PdfArray(writer));
        setEntry("StructParents", new PdfInteger(structParentId));
        resources = new PdfDictionary(writer);
        setEntry("Resources", resources);
        fonts = new PdfDictionary(writer);
        resources.setEntry("Font", fonts);
        procSet = new PdfArray(writer);
        resources.setEntry("ProcSet", procSet);
        procSet.add(new PdfName("PDF"));
        procSet.add(new PdfName("Text"));
        procSet.add(new PdfName("ImageB"));
        procSet.add(new PdfName("ImageC"));
        procSet.add(new PdfName("ImageI"));
    }

    /**
     * Shares the given dictionary's entries map, so edits made through this page show in that
     * dictionary too. Geometry, margins, contentStream and document stay unset, so methods that
     * draw or convert coordinates need the full constructor.
     */
    public PdfPage(PdfDictionary dictionary) {
        super(dictionary.writer);
        this.entries = dictionary.entries;
    }

    public PdfPage(PdfWriter writer) {
        super(writer);
    }

    /**
     * Each call appends one more reference to Contents, so streams stack in call order, and later
     * drawing goes only to the latest stream. The stream needs its object number already.
     */
    public void setContentStream(PdfStream contentStream) {
        PdfArray contentsArray = (PdfArray) getEntry("Contents");
        contentsArray.add(new PdfReference(contentStream.objectNumber, writer));
        this.contentStream = contentStream;
    }

    /**
     * saveState comes first, so the clip and matrix set here end at the matching endPaint.
     * backgroundActive is set for every block, background or not, before the clip and transform,
     * so both are built without padding. Rotation is never applied when the document is trimmed.
     */
    public void beginPaint(boolean backgroundElement, boolean processRotation) {
        backgroundActive = true;
        saveState();
        if (!backgroundElement) beginClip();
        else appendContent("% start background\n");
        applyPageTransform(backgroundElement, document.trimmed ?
                false : processRotation);
    }

    /**
     * Writes one Q and lowers openStates; clearing backgroundActive makes toDeviceY include top
     * padding again. Each call must pair with an earlier beginPaint; closeGraphics closes whatever
     * states remain.
     */
    public void endPaint() {
        backgroundActive = false;
        openStates--;
        appendContent("Q % reset paint mode to default\n");
    }

    /**
     * Each q is counted so closeGraphics can write one Q for every state still open.
     */
    public void saveState() {
        openStates++;
        appendContent("q\n");
    }

    /**
     * Clips to the margin box minus the paddings, written as x, y, width, height in device units.
     * Example: 595 by 842 page, margins 36, topPadding 10, bottomPadding 5, extraPadding 3,
     * outside a paint block: 36 44 523 752 re W n. Inside beginPaint the paddings are zero, giving
     * 36 36 523 770. The n ends the path without painting it, so only the clip remains.
     */
    public void applyClip() {
        float actualTopPadding = backgroundActive ? 0 : topPadding;
        float actualBottomPadding = backgroundActive ? 0 : bottomPadding + extraPadding;
        StringBuilder builder = new StringBuilder();
        builder.append(margins.left).append(" ");
        builder.append(margins.bottom + actualBottomPadding).append(" ");
        builder.append(pageWidth - margins.left - margins.right).append(" ");
        builder.append(pageHeight - margins.top - margins.bottom - actualBottomPadding - actualTopPadding)
                .append(" re W n\n");
        appendContent(builder.toString());
    }

    /**
     * Affects later transforms, createMatrixArray, toDeviceX, toDeviceY and image patterns.
     * Paddings already stored keep the scale they were multiplied by.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void applyTransform(boolean isBackground) {
        applyPageTransform(isBackground, false);
    }

    /**
     * Writes the matrix that scales render units and flips y, so render (x, y) lands at device (dx
     * + x * scale, f - y * scale). Example: scale 0.75, left and top margins 36, topPadding 10
     * outside a paint block, height 842: a = 0.75, d = -0.75, e = 36, f = 796. Background calls
     * use zero offsets and span the full page.
     */
    public void applyPageTransform(boolean isBackground, boolean processRotation) {
        StringBuilder builder = new StringBuilder();
        // The rotation is written before the scaling, so it acts on the already scaled points: a
        // point (u, v) from the next matrix goes to (v + pageWidth - pageHeight, pageHeight - u).
        if (processRotation) {
            // rotate the page by 90 degrees
            builder.append("0 -1 1 0 ")
                    .append(pageWidth - pageHeight).append(" ")
                    .append(pageHeight)
                    .append(" cm\n");
        }
        float dx = isBackground || margins == null ? 0 : margins.left;
        float dy = isBackground || margins == null ? 0 : margins.top;
        builder
                .append(TextUtils.formatNumber(scale)).append(" ")
                .append("0 0 ")
                .append(TextUtils.formatNumber(-scale)).append(" ")
                .append(dx).append(" ").append(pageHeight - dy - (backgroundActive ? 0 : topPadding)).append(" cm\n");
        // Sets line join style 0 and line cap style 2 for every stroke inside the block.
        builder.append("0 j\n2 J\n");
        appendContent(builder.toString());
    }

    /**
     * Needs at least six entries in a b c d e f order; the cm operator multiplies onto the current
     * matrix rather than replacing it.
     */
    public void appendMatrix(double[] matrix) {
        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.formatNumber(matrix[0])).append(" ")
                .append(TextUtils.formatNumber(matrix[1])).append(" ")
                .append(TextUtils.formatNumber(matrix[2])).append(" ")
                .append(TextUtils.formatNumber(matrix[3])).append(" ")
                .append(TextUtils.formatNumber(matrix[4])).append(" ")
                .append(TextUtils.formatNumber(matrix[5]))
                .append(" cm\n");
        appendContent(builder.toString());
    }

    /**
     * Matches the page transform outside a paint block. Unlike toDeviceY, it always subtracts
     * topPadding, and it needs margins set.
     */
    final PdfArray createMatrixArray() {
        PdfArray result = new PdfArray(writer);
        result.add(new PdfReal(scale));
        result.add(new PdfInteger(0));
        result.add(new PdfInteger(0));
        result.add(new PdfReal(-scale));
        result.add(new PdfReal(margins.left));
        result.add(new PdfReal(pageHeight - margins.top - topPadding));
        return result;
    }

    /**
     * Uses the same flip as the page transform. Example: height 842, top margin 36, topPadding 10,
     * scale 0.75, renderY 100: 842 - 36 - 10 - 75 = 721. Inside a paint block the padding term is
     * dropped.
     */
    float toDeviceY(float renderY) {
        return pageHeight - margins.top - (backgroundActive ? 0 : topPadding) - renderY * scale;
    }

    /**
     * Example: left margin 36, scale 0.75, renderX 200 gives 36 + 150 = 186.
     */
    float toDeviceX(float renderX) {
        return margins.left + renderX * scale;
    }

    /**
     * Reads back the page's operators as text, one char per byte through ISO-8859-1. Contents may
     * be a single reference or an array. For each resolved object the encoded bytes, a text
     * object's text and the raw data are appended in that order, so a stream holding both encoded
     * and raw bytes contributes both. A null Contents gives an empty string.
     */
    public String getContentText() throws PdfException {
        StringBuilder buf = new StringBuilder();
        PdfValue contents = getEntry("Contents");
        try {
            if (contents instanceof PdfReference) {
                PdfObject contentsObj = writer.resolve((PdfObject) contents);
                if (contentsObj.getType() == 14 && ((PdfStream) contentsObj).encodedData != null)
                    buf.append(new String(((PdfStream) contentsObj).encodedData, "ISO8859_1"));
                if (contentsObj.getType() == 11 && ((PdfTextObject) contentsObj).text != null)
                    buf.append(new String(((PdfTextObject) contentsObj).text.getBytes(), "ISO8859_1"));
                if (contentsObj.getType() == 14 && ((PdfStream) contentsObj).data != null)
                    buf.append(new String(((PdfStream) contentsObj).data, "ISO8859_1"));
            } else {
                PdfArray contentsArray = (PdfArray) contents;
                if (contentsArray == null) return "";
                for (int i = 0; i < contentsArray.size(); i++) {
                    PdfObject contentObj = writer.resolve(contentsArray.get(i));
                    if (contentObj.getType() == 14 && ((PdfStream) contentObj).encodedData != null)
                        buf.append(new String(((PdfStream) contentObj).encodedData, "ISO8859_1"));
                    if (contentObj.getType() == 11 && ((PdfTextObject) contentObj).text != null)
                        buf.append(new String(((PdfTextObject) contentObj).text.getBytes(), "ISO8859_1"));
                    if (contentObj.getType() == 14 && ((PdfStream) contentObj).data != null)
                        buf.append(new String(((PdfStream) contentObj).data, "ISO8859_1"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // never here anyway
        }
        return buf.toString();
    }

    /**
     * Files the image reference under resourceName in the XObject resources, creating that
     * dictionary when the entry is absent.
     */
    public void addXObject(PdfImage pdfImage, PdfIndirectObject imageObject, String resourceName) {
        PdfDictionary resources = getResources();
        PdfDictionary xObjectDict = (PdfDictionary) resources.getEntry("XObject");
        if (xObjectDict == null) {
            xObjectDict = new PdfDictionary(writer);
            resources.put("XObject", xObjectDict);
        }
        xObjectDict.put(resourceName, new PdfReference(imageObject, writer));
    }

    /**
     * The annotation must already have an object number. Its extra array, when present, becomes a
     * further element of Annots right after the reference.
     */
    public void addAnnotation(PdfAnnotation annotation) {
        PdfArray annots = getAnnotations();
        annots.add(new PdfReference(annotation.objectNumber, writer));
        PdfArray extra = annotation.getExtra();
        if (extra != null) annots.add(extra);
        hasAnnotations = true;
    }

    /**
     * Adds a Square annotation that is put into Annots directly rather than by reference. Because
     * y is flipped, the first corner is the top-left one in device space. Example: box (10, 20,
     * 100, 40), scale 1, left and top margins 36, no padding, height 842 gives Rect 46 786 146
     * 746. An empty description leaves out Contents.
     */
    public void addSquareAnnotation(ElementBox box, String description) {
        PdfArray annots = getAnnotations();
        PdfDictionary dict = new PdfDictionary(writer);
        dict.put("Subtype", new PdfName("Square"));
        if (description != null && description.length() != 0)
            dict.put("Contents", new PdfString(description));
        PdfArray rect = new PdfArray(writer);
        rect.add(new PdfReal(toDeviceX(box.x)));
        rect.add(new PdfReal(toDeviceY(box.y)));
        rect.add(new PdfReal(toDeviceX(box.x + box.width)));
        rect.add(new PdfReal(toDeviceY(box.y + box.height)));
        dict.put("Rect", rect);
        dict.put("F", new PdfInteger(288));
        annots.add(dict);
    }

    /**
     * Builds four linked objects: the embedded file stream holding the bytes, a file specification
     * naming it by label, a form XObject used as the appearance, and the FileAttachment
     * annotation. Each is added to the writer before its objectNumber goes into a reference. Null
     * bytes only log and leave Annots untouched.
     */
    public void addFileAttachment(String label, String description, ElementBox box, byte[] fileBytes) {
        if (fileBytes == null) {
            document.log(8, "Cannot load attachment " + label + ":" + description);
            return;
        }
        PdfArray annots = getAnnotations();
        PdfStream streamDict = new PdfStream(writer);
        writer.addObject(streamDict);
        streamDict.put("Type", new PdfName("EmbeddedFile"));
        streamDict.put("Size", new PdfInteger(fileBytes.length));
        streamDict.setData(fileBytes);
        PdfDictionary fileSpecDict = new PdfDictionary(writer);
        writer.addObject(fileSpecDict);
        fileSpecDict.put("Type", new PdfName("Filespec"));
        fileSpecDict.put("UF", new PdfString(label));
        fileSpecDict.put("F", new PdfString(label));
        PdfDictionary eFileDict = new PdfDictionary(writer);
        eFileDict.put("F", new PdfReference(streamDict.objectNumber, writer));
        fileSpecDict.put("EF", eFileDict);
        PdfArray bbox = new PdfArray(writer);
        bbox.add(new PdfInteger(0));
        bbox.add(new PdfInteger(0));
        // The appearance box uses the element's size in render units, or 0 by 0 when there is no
        // box.
        bbox.add(new PdfReal(box == null ? 0 : box.width));
        bbox.add(new PdfReal(box == null ? 0 : box.height));
        PdfStream formDict = new PdfStream(writer);
        writer.addObject(formDict);
        formDict.put("Type", new PdfName("XObject"));
        formDict.put("Subtype", new PdfName("Form"));
        formDict.put("FormType", new PdfInteger(1));
        formDict.put("BBox", bbox);
        PdfArray procSet = new PdfArray(writer);
        procSet.add(new PdfName("PDF"));
        PdfDictionary resources = new PdfDictionary(writer);
        resources.put("ProcSet", procSet);
        formDict.put("Resources", resources);
        // The form content is only a comment, so the appearance paints nothing.
        formDict.appendContent("%\n");
        PdfDictionary fileAttachmentDict = new PdfDictionary(writer);
        writer.addObject(fileAttachmentDict);
        fileAttachmentDict.put("Subtype", new PdfName("FileAttachment"));
        if (description != null && description.length() != 0) {
            fileAttachmentDict.put("Contents", new PdfString(description));
            fileAttachmentDict.put("T", new PdfString("Attachment"));
        }
        // A null box still produces the attachment, but without a Rect or appearance.
        if (box != null) {
            // Uses the same flipped corner order as addSquareAnnotation; the D and N appearances
            // share the one form.
            PdfArray rect = new PdfArray(writer);
            rect.add(new PdfReal(toDeviceX(box.x)));
            rect.add(new PdfReal(toDeviceY(box.y)));
            rect.add(new PdfReal(toDeviceX(box.x + box.width)));
            rect.add(new PdfReal(toDeviceY(box.y + box.height)));
            fileAttachmentDict.put("Rect", rect);
            PdfDictionary apDict = new PdfDictionary(writer);
            apDict.put("D", new PdfReference(formDict.objectNumber, writer));
            apDict.put("N", new PdfReference(formDict.objectNumber, writer));
            fileAttachmentDict.put("AP", apDict);
        }
        fileAttachmentDict.put("FS", new PdfReference(fileSpecDict.objectNumber, writer));
        annots.add(new PdfReference(fileAttachmentDict.objectNumber, writer));
    }

    /**
     * Adds a radial shading pattern under patternName in the Pattern resources. Colour channels of
     * 0 to 255 are scaled to 0 to 1, so a red of 128 becomes about 0.502. The pattern is an
     * indirect object whose matrix comes from createMatrixArray, so its coordinates are in render
     * units like the drawing.
     */
    public void addGradientPattern(String patternName, PatternSource patternSource, int x, int y, int width, int height) {
        PdfDictionary resources = getResources();
        PdfDictionary patternDict = (PdfDictionary) resources.getEntry("Pattern");
        if (patternDict == null) {
            patternDict = new PdfDictionary(writer);
            resources.put("Pattern", patternDict);
        }
        Color startColor = patternSource.startColor;
        Color endColor = patternSource.endColor;
        GradientPoint startPoint = patternSource.startPoint;
        GradientPoint endPoint = patternSource.endPoint;
        PdfDictionary fcn0 = new PdfDictionary(writer);
        PdfArray domain0 = new PdfArray(writer);
        domain0.add(new PdfInteger(0));
        domain0.add(new PdfInteger(1));
        fcn0.put("Domain", domain0);
        PdfArray c00 = new PdfArray(writer);
        c00.add(new PdfReal(startColor.red / 255f));
        c00.add(new PdfReal(startColor.green / 255f));
        c00.add(new PdfReal(startColor.blue / 255f));
        fcn0.put("C0", c00);
        PdfArray c10 = new PdfArray(writer);
        c10.add(new PdfReal(endColor.red / 255f));
        c10.add(new PdfReal(endColor.green / 255f));
        c10.add(new PdfReal(endColor.blue / 255f));
        fcn0.put("C1", c10);
        fcn0.put("FunctionType", new PdfInteger(2));
        fcn0.put("N", new PdfReal(2.8f));
        PdfDictionary fcn1 = new PdfDictionary(writer);
        PdfArray domain1 = new PdfArray(writer);
        domain1.add(new PdfInteger(0));
        domain1.add(new PdfInteger(1));
        fcn1.put("Domain", domain1);
        PdfArray c01 = new PdfArray(writer);
        c01.add(new PdfReal(0.929f));
        c01.add(new PdfReal(0.357f));
        c01.add(new PdfReal(1.0f));
        fcn1.put("C0", c01);
        PdfArray c11 = new PdfArray(writer);
        c11.add(new PdfReal(0.941f));
        c11.add(new PdfReal(0.4f));
        c11.add(new PdfReal(1.0f));
        fcn1.put("C1", c11);
        fcn1.put("FunctionType", new PdfInteger(2));
        fcn1.put("N", new PdfReal(1.374f));
        PdfDictionary fcn = new PdfDictionary(writer);
        PdfArray domain = new PdfArray(writer);
        domain.add(new PdfInteger(0));
        domain.add(new PdfInteger(1));
        fcn.put("Domain", domain);
        PdfArray functions = new PdfArray(writer);
        functions.add(fcn0);
        functions.add(fcn1);
        fcn.put("Functions", functions);
        PdfArray bounds = new PdfArray(writer);
        bounds.add(new PdfReal(1.0f));
        fcn.put("Bounds", bounds);
        // An Encode pair of 1 0 feeds the first sub-function its input reversed, so t = 0 yields
        // its C1 (endColor) and t near 1 yields C0 (startColor).
        PdfArray encode = new PdfArray(writer);
        encode.add(new PdfInteger(1));
        encode.add(new PdfInteger(0));
        encode.add(new PdfInteger(0));
        encode.add(new PdfInteger(1));
        fcn.put("Encode", encode);
        fcn.put("FunctionType", new PdfInteger(3));
        PdfDictionary shading = new PdfDictionary(writer);
        shading.put("ShadingType", new PdfInteger(3));
        shading.put("ColorSpace", new PdfName("DeviceRGB"));
        shading.put("Function", fcn);
        PdfArray coords = new PdfArray(writer);
        coords.add(new PdfReal(startPoint.x));
        coords.add(new PdfReal(startPoint.y));
        // The first circle, at t = 0, is centred on startPoint with a radius equal to the distance
        // to endPoint. The second has the same centre and radius 0, so the gradient runs from the
        // outer edge inward. Example: start (0, 0), end (3, 4) gives radius 5.
        coords.add(new PdfReal(endPoint.getDistance(startPoint)));
        coords.add(new PdfReal(startPoint.x));
        coords.add(new PdfReal(startPoint.y));
        coords.add(new PdfReal(0.0f));
        shading.put("Coords", coords);
        PdfArray extend = new PdfArray(writer);
        // With both extends true, colour continues beyond both circles instead of stopping at
        // them.
        extend.add(new PdfBoolean(true));
        extend.add(new PdfBoolean(true));
        shading.put("Extend", extend);
        PdfDictionary patternShading = new PdfDictionary(writer);
        patternShading.put("Type", new PdfName("Pattern"));
        patternShading.put("PatternType", new PdfInteger(2));
        patternShading.put("Shading", shading);
        patternShading.put("Matrix", createMatrixArray());
        writer.addObject(patternShading);
        patternDict.put(patternName, new PdfReference(patternShading.objectNumber, writer));
    }

    /**
     * Adds a tiling pattern that repeats an image and returns patternName unchanged. The tile
     * scales the unit-square image XObject to w * scale by h * scale, and XStep and YStep use the
     * same sizes so tiles meet edge to edge. Example: a 40 by 30 image at scale 0.5 makes 20 by 15
     * tiles. The pattern matrix is a plain translation to the device point of (x + width, y +
     * height).
     */
    String addImagePattern(String patternName, ImagePattern patternSource, int x, int y, int width, int height) {
        PdfStream streamDict = new PdfStream(writer);
        writer.addObject(streamDict);
        int w = patternSource.image.getWidth();
        int h = patternSource.image.getHeight();

        StringBuilder builder = new StringBuilder();
        builder.append("q\n");
        builder.append(TextUtils.formatNumber(w * scale)).append(" 0 0 ")
                .append(TextUtils.formatNumber(h * scale))
                .append(" ").append(0).append(" ").append(0).append(" cm\n");
        builder.append("\t").append("/").append(patternSource.resourceName).append(" Do\n");
        builder.append("Q\n");
        streamDict.appendContent(builder.toString());
        streamDict.put("PatternType", new PdfInteger(1));
        streamDict.put("TilingType", new PdfInteger(1));
        streamDict.put("PaintType", new PdfInteger(1));
        PdfArray matrix = new PdfArray(writer);
        matrix.add(new PdfReal(1.0f));
        matrix.add(new PdfInteger(0));
        matrix.add(new PdfInteger(0));
        matrix.add(new PdfReal(1.0f));
        matrix.add(new PdfReal(toDeviceX(x + width)));
        matrix.add(new PdfReal(toDeviceY(y + height)));
        streamDict.put("Matrix", matrix);
        // A pattern draws with its own resources, so the image, and its mask when present, must be
        // listed here and not only on the page.
        if (patternSource != null) {
            PdfDictionary patternResources = new PdfDictionary(writer);
            streamDict.put("Resources", patternResources);
            PdfDictionary patternXObjects = new PdfDictionary(writer);
            patternResources.put("XObject", patternXObjects);
            patternXObjects.put(patternSource.resourceName, new PdfReference(patternSource.objectNumber, writer));
            if (patternSource.mask != null)
                patternXObjects.put(patternSource.mask.resourceName,
                        new PdfReference(patternSource.mask.objectNumber, writer));
            // With Lab colour on, the pattern also gets the document's colour spaces.
            if (document != null && document.labColor) {
                patternResources.setEntry("ColorSpace", document.createColorSpaces(writer));
            }
        }
        PdfArray bbox = new PdfArray(writer);
        bbox.add(new PdfInteger(0));
        bbox.add(new PdfInteger(0));
        bbox.add(new PdfInteger(w));
        bbox.add(new PdfInteger(h));
        streamDict.put("BBox", bbox);
        streamDict.put("XStep", new PdfReal(w * scale));
        streamDict.put("YStep", new PdfReal(h * scale));
        PdfDictionary resources = getResources();
        PdfDictionary patternDict = (PdfDictionary) resources.getEntry("Pattern");
        if (patternDict == null) {
            patternDict = new PdfDictionary(writer);
            resources.put("Pattern", patternDict);
        }
        patternDict.put(patternName, new PdfReference(streamDict.objectNumber, writer));
        return patternName;
    }

    /**
     * A name already present keeps its first reference, so of two fonts sharing a name the one
     * added first is used. An existing entry must be a reference for the cast to succeed.
     */
    public void addFont(PdfFont pdfFont) {
        PdfDictionary resources = getResources();
        PdfDictionary fontDict = (PdfDictionary) resources.getEntry("Font");
        if (fontDict == null) {
            fontDict = new PdfDictionary(writer);
            resources.put("Font", fontDict);
        }
        PdfReference fontRef = (PdfReference) fontDict.getEntry(pdfFont.getName());
        if (fontRef == null) {
            fontDict.put(pdfFont.getName(), new PdfReference(pdfFont.objectNumber, writer));
        }
    }

    /**
     * Creates an empty Resources dictionary when the entry is missing. An entry of type code 2 is
     * resolved through the writer, and one of code 10 is used as it is. A failed resolve prints
     * the trace, and it and any other type code return null.
     */
    PdfDictionary getResources() {
        PdfDictionary resources = null;
        PdfValue resourcesEntry = getEntry("Resources");
        if (resourcesEntry == null) {
            resources = new PdfDictionary(writer);
            put("Resources", resources);
        } else if (resourcesEntry.getType() == 2) {
            try {
                resources = (PdfDictionary) writer.resolve((PdfObject) resourcesEntry);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (resourcesEntry.getType() == 10) {
            resources = (PdfDictionary) resourcesEntry;
        }
        return resources;
    }

    /**
     * Follows getResources: the array is created when missing, type code 2 is resolved, type code
     * 9 is used directly, and anything else gives null.
     */
    public PdfArray getAnnotations() {
        PdfArray annots = null;
        PdfValue annotsEntry = getEntry("Annots");
        if (annotsEntry == null) {
            annots = new PdfArray(writer);
            put("Annots", annots);
        } else if (annotsEntry.getType() == 2) {
            try {
                annots = (PdfArray) writer.resolve((PdfObject) annotsEntry);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (annotsEntry.getType() == 9) {
            annots = (PdfArray) annotsEntry;
        }
        return annots;
    }

    /**
     * Same lookup as getResources, applied to the XObject entry inside the resources.
     */
    public PdfDictionary getXObjects() {
        PdfDictionary resources = getResources();
        PdfDictionary xObjectsDict = null;
        PdfValue xObjectsEntry = resources.getEntry("XObject");
        if (xObjectsEntry == null) {
            xObjectsDict = new PdfDictionary(writer);
            resources.put("XObject", xObjectsDict);
        } else if (xObjectsEntry.getType() == 2) {
            try {
                xObjectsDict = (PdfDictionary) writer.resolve((PdfObject) xObjectsEntry);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (xObjectsEntry.getType() == 10) {
            xObjectsDict = (PdfDictionary) xObjectsEntry;
        }
        return xObjectsDict;
    }

    /**
     * Collects the values of the XObject, Pattern and Font dictionaries, which this class stores
     * as references. A PdfException stops the scan, and whatever was gathered before it is
     * returned.
     */
    public Collection<PdfObject> getResourceObjects() {
        ArrayList<PdfObject> resultList = new ArrayList<>();
        try {
            PdfDictionary resources = getResources();
            if (resources != null) {
                PdfDictionary xObjects = (PdfDictionary) writer.resolve(resources.getEntry("XObject"));
                if (xObjects != null) resultList.addAll(xObjects.getValues()); // here also may be forms

                PdfDictionary patterns = (PdfDictionary) writer.resolve(resources.getEntry("Pattern"));
                if (patterns != null) resultList.addAll(patterns.getValues());

                PdfDictionary fonts = (PdfDictionary) writer.resolve(resources.getEntry("Font"));
                if (fonts != null) resultList.addAll(fonts.getValues());
            }
        } catch (PdfException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Fills mapping from a resource reference's target to an equal reference already in objects,
     * so a caller can point duplicates at one copy; the page's dictionaries are not changed here.
     * Targets already in mapping are skipped. Only PdfReference members of objects are compared,
     * by equals on their resolved objects. The first match in HashSet iteration order wins, so
     * which of several equal candidates is chosen is not fixed.
     */
    public void deduplicateResources(HashSet objects, HashMap mapping)
            throws PdfException {
        String[] types = new String[]{"XObject", "Pattern", "Font"};
        PdfDictionary resources = getResources();
        if (resources != null) {
            for (int i = 0; i < types.length; i++) {
                PdfValue resourceEntry = resources.getEntry(types[i]);
                PdfDictionary dictionary = (PdfDictionary) writer.resolve((PdfObject) resourceEntry);
                if (dictionary != null) {
                    Set<String> keySet = dictionary.entries.keySet();
                    for (String key : keySet) {
                        PdfValue value = dictionary.getEntry(key);
                        if (value instanceof PdfReference) {
                            PdfReference reference = (PdfReference) value;
                            PdfReference target = (PdfReference) mapping.get(reference.target);
                            if (target == null) {
                                PdfResolvedObject resolved = (PdfResolvedObject) writer.resolve(reference);
                                Iterator<PdfObject> it = objects.iterator();
                                while (it.hasNext()) {
                                    PdfObject object = it.next();
                                    if (object instanceof PdfReference) {
                                        PdfReference candidate = (PdfReference) object;
                                        PdfResolvedObject candidateObject =
                                                (PdfResolvedObject) candidate.writer.resolve(candidate);
                                        if (candidateObject.equals(resolved)) {
                                            mapping.put(reference.target, candidate);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends raw bytes past the active check and the text-object closing of appendContent, and is
     * the only method that sets hasContent. The string is encoded with the platform charset.
     * Example: 10 bytes of data plus "ab" yields a new 12-byte array, while null or empty data is
     * simply replaced.
     */
    public void appendText(String text) {
        if (text == null || text.length() == 0) return;
        hasContent = true;
        byte[] textBytes = text.getBytes();
        if (contentStream.data == null || contentStream.data.length == 0) {
            contentStream.data = textBytes;
        }
        else {
            byte[] newContent = new byte[contentStream.data.length + textBytes.length];
            System.arraycopy(contentStream.data, 0, newContent, 0, contentStream.data.length);
            System.arraycopy(textBytes, 0, newContent, contentStream.data.length, textBytes.length);
            contentStream.data = newContent;
        }
    }

    /**
     * Every operator except appendText passes through here; on an inactive page the text is
     * dropped without notice.
     */
    public void appendContent(String text) {
        if (!active) return;
        // Any operator other than text showing ends the open text object first.
        if (textOpen && !showingText) closeText();
        contentStream.appendContent(text);
    }

    /**
     * Prefixes the stream with a clip and page matrix, once per stream through its ctmApplied
     * flag, so repeated writes do not stack them. The clip leaves out extraPadding and uses
     * clipWidth when positive. Example: 595 by 842 page, margins 36, paddings 10 top and 5 bottom,
     * scale 1: clip 36 41 523 755, then a matrix of 1 0 0 -1 36 796.
     */
    public void prependPageSetup() {
        if (!hasContent) return;
        try {
            PdfStream cStream = contentStream;
            if (cStream.ctmApplied) {
                return;
            }
            StringBuilder prefix = new StringBuilder();
            prefix.append(margins.left).append(" ");
            prefix.append(margins.bottom + bottomPadding).append(" ");
            if (clipWidth > 0) prefix.append(clipWidth).append(" ");
            else prefix.append(pageWidth - margins.left - margins.right).append(" ");
            prefix.append(pageHeight - margins.top - margins.bottom - bottomPadding - topPadding)
                    .append(" re W n\n");
            prefix.append("% modifyCTM\n");
            prefix.append(scale).append(" 0 ")
                    .append("0 ")
                    .append(-scale).append(" ")
                    .append(margins.left).append(" ").append(pageHeight - margins.top - topPadding).append(" cm\n");
            // Prepending needs a new array with the prefix bytes first; an exception before the
            // assignment leaves data as it was.
            byte[] prefixBytes = prefix.toString().getBytes();
            byte[] newData = new byte[prefixBytes.length + cStream.data.length];
            System.arraycopy(prefixBytes, 0, newData, 0, prefixBytes.length);
            System.arraycopy(cStream.data, 0, newData, prefixBytes.length, cStream.data.length);
            cStream.data = newData;

            cStream.ctmApplied = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as given, without the scale factor the constructor applies, so callers pass device
     * units; setBottomPadding does the same.
     */
    public void setTopPadding(float topPadding) {
        this.topPadding = topPadding;
    }

    public void setBottomPadding(float bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /**
     * The group dictionary and colour spaces are added only here, and prependPageSetup runs before
     * super.write so the prefix is part of the written stream.
     */
    @Override
    public void write(PdfOutput out, PdfDocument document, HashMap offsets,
                      PdfEncryption.Encryptor enc) throws IOException {
        // The transparency group dictionary is added when the page has annotations, or when this
        // page has no document of its own but the writing document does and it has no Lab colour.
        if (this.document == null && document != null && !document.labColor ||
                hasAnnotations) {
            PdfDictionary groupDict = new PdfDictionary(writer);
            groupDict.setEntry("Type", new PdfName("Group"));
            groupDict.setEntry("S", new PdfName("Transparency"));
            groupDict.setEntry("I", new PdfBoolean(false));
            groupDict.setEntry("CS", new PdfName("DeviceRGB"));
            groupDict.setEntry("K", new PdfBoolean(false));
            setEntry("Group", groupDict);
        }
        // Colour spaces come from the page's own document, not from the document passed in for
        // writing.
        if (this.document != null && this.document.labColor) {
            PdfDictionary cspaces = this.document.createColorSpaces(writer);
            getResources().setEntry("ColorSpace", cspaces);
        }

        prependPageSetup();

        super.write(out, document, offsets, enc);
    }

    // ---- Members PdfDocument and WatermarkAnnotation use, and text in an embedded font.

    protected PageMargins bounds;
    /**
     * Number of q operators from saveState not yet closed by endPaint or closeGraphics.
     */
    protected int openStates;
    protected boolean active = true;
    /**
     * True from the BT written by showText until closeText writes ET.
     */
    protected boolean textOpen;
    /**
     * True only while showText appends its own operators, so appendContent does not close the text
     * object being extended.
     */
    private boolean showingText;
    private FontResource textFont;
    private float textSize;
    /**
     * Cleared by setFont, so the next showText writes Tf even inside an open text object.
     */
    private boolean fontSelected;

    /**
     * Needs a PdfStream; any other PdfContentStream fails the cast.
     */
    public void setContent(PdfContentStream content) {
        setContentStream((PdfStream) content);
    }

    /**
     * Closes the open text object, then every graphics state that saveState opened and no
     * endPaint closed.
     */
    public void closeGraphics() {
        closeText();
        // Q goes through appendContent, so on an inactive page nothing is written, though the
        // count still drops to zero.
        while (openStates > 0) {
            openStates--;
            appendContent("Q\n");
        }
    }

    public void closeText() {
        if (!textOpen) return;
        // textOpen is cleared before ET is appended; otherwise appendContent would find the text
        // object open and call closeText again without end.
        textOpen = false;
        appendContent("ET\n");
    }

    /**
     * An inactive page takes no more content.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * With mirrored margins, even pages (odd page index) swap the left and right margins. The
     * stretch flag does not change the page itself.
     */
    public void setLayout(boolean stretch, boolean mirror) {
        // For a negative id, % 2 gives -1, so those pages never swap. Each qualifying call swaps
        // again, so two calls restore the original margins.
        if (mirror && margins != null && structParentId % 2 == 1) {
            margins = new PageMargins(margins.right, margins.left, margins.top, margins.bottom);
        }
    }

    public void close() {
        closeGraphics();
    }

    /**
     * Called on every page before the document is written; parsed pages have nothing open.
     */
    public void finish() {
        close();
    }

    public void registerSharedObjects(HashSet objects, HashMap mapping) throws PdfException {
        deduplicateResources(objects, mapping);
    }

    public Collection<PdfObject> getResourceReferences() {
        return getResourceObjects();
    }

    public void beginClip() {
        applyClip();
    }

    /**
     * A hook around watermark drawing, which WatermarkAnnotation overrides; nothing calls it.
     */
    public void beginWatermark() {
    }

    /**
     * Unlike the PdfAnnotation overload, this one registers the annotation with the writer before
     * referencing it and adds no extra array.
     */
    public void addAnnotation(WatermarkAnnotation annotation) {
        writer.addObject(annotation);
        getAnnotations().add(new PdfReference(annotation.objectNumber, writer));
        hasAnnotations = true;
    }

    /**
     * Selects the font and size for showText. The font is added to the page resources.
     */
    public void setFont(FontResource font, float size) {
        addFont(font);
        textFont = font;
        textSize = size;
        // setFont writes no operator, so an open text object stays open and the next showText
        // emits the font change.
        fontSelected = false;
    }

    /**
     * Shows text in the font of setFont, with its kerning, at (x, y) in render units, y being the
     * baseline. The text matrix undoes the y flip of the page transform, so this belongs between
     * beginPaint and endPaint. Each character becomes its glyph id as a two-byte code (Identity-H).
     * Consecutive calls share one text object; closeText or any other operator ends it.
     */
    public void showText(float x, float y, String text) {
        // The font check comes before the active check, so even an inactive page rejects showText
        // without a font.
        if (textFont == null) throw new IllegalStateException("showText needs setFont first");
        if (!active) return;
        FontInfo info = textFont.fontInfo;
        StringBuilder builder = new StringBuilder();
        // BT is written only when a new text object starts and Tf only then or after a font
        // change; the text matrix is set on every call.
        if (!textOpen) builder.append("BT\n");
        if (!textOpen || !fontSelected) {
            builder.append("/").append(textFont.getName()).append(" ")
                    .append(TextUtils.formatNumber(textSize)).append(" Tf\n");
        }
        // The 1 0 0 -1 matrix flips y back so glyphs stand upright under the page's -scale matrix;
        // x and y stay in render units because the page matrix scales them.
        builder.append("1 0 0 -1 ").append(TextUtils.formatNumber(x)).append(" ")
                .append(TextUtils.formatNumber(y)).append(" Tm [");
        Glyph previous = null;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            // A code point without a glyph is skipped and leaves previous unchanged, so kerning is
            // taken against the last glyph shown.
            Glyph glyph = info.getGlyph(codePoint);
            if (glyph == null) continue;
            // TJ numbers are subtracted from the advance, so kerning pairs that tighten the text
            // (negative kerning) become positive numbers.
            int kerning = previous == null ? 0 : info.getKerning(previous, glyph);
            // Example: a kerning of -40 between two glyphs writes 40 just before the second
            // glyph's code.
            if (kerning != 0) builder.append(-kerning);
            builder.append(FontFile.toCodeHex(glyph.code));
            previous = glyph;
        }
        builder.append("] TJ\n");
        // The finally block clears the flag even when appending throws, so later operators still
        // close the text object.
        showingText = true;
        try {
            appendContent(builder.toString());
        } finally {
            showingText = false;
        }
        // textOpen and fontSelected let the next showText skip BT and Tf until something closes
        // the object or changes the font.
        textOpen = true;
        fontSelected = true;
    }

}
