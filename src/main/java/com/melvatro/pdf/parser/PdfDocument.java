/*
 * Reads an existing PDF from a byte source, or builds a new one page by page, and writes it back
 * out with a new cross-reference table. The output can be merged with a second document, stamped
 * with another document's pages, or encrypted. Parsing runs parseHeader, findStartXref and the
 * ObjectStore, after which catalog, info and encrypt come from the trailer, and a lazily built
 * page list serves every page query. Writers give each used object a new number through
 * assignObjectNumbers, then write objects in ascending original-number order while olist gathers
 * their offsets. The xref table and trailer are built from olist, and merging and overlaying share
 * a refs map that ties resource references of both documents together before numbering.
 */
package com.melvatro.pdf.parser;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.builder.PdfPageTree;
import com.melvatro.pdf.builder.PdfTemplate;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionaryBase;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObjectId;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.ByteSource;
import com.melvatro.util.Base;
import com.melvatro.util.RegExpUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds one document's object store together with the state of the page being built, so an
 * instance serves either a parsed file or, through the producer constructors, a new document.
 */
public class PdfDocument extends Base
{

    /**
     * Set by the producer constructors. It makes parseDocument return at once and makes the
     * writers stamp a creation date.
     */
    protected boolean newDocument = false;

    /**
     * Starts a new page at the end of the root page tree and makes its content stream the current
     * one. A missing /Pages reference or tree raises PdfParseException; by then only the mirror
     * flag has changed. Page numbers come from pageCounter, which increments on each call, so the
     * first prepared page gets 0.
     */
    public PdfPage prepareNextPage(PageSize sz, PageMargins margins, boolean mirror, float ascent, float descent, float lineSkip, float pdfScale) throws PdfParseException
    {
        mirrorMargins = mirror;

        PdfReference pref = (PdfReference) catalog.get("Pages");
        if (pref == null)
        {
            throw new PdfParseException("Missing /Pages object reference");
        }

        PdfPageTree pageNode = (PdfPageTree) store.resolve(pref);
        if (pageNode == null)
        {
            throw new PdfParseException("Missing /Pages object");
        }

        // Only a stream that still holds buffered text or data is flushed; the null stream before
        // the first page, or an empty one, is left alone.
        if (contentStream != null && (contentStream.buffer != null || contentStream.data != null))
        {
            contentStream.flush(this);
        }

        // The page and then its content stream are each added to the store, so both appear in the
        // store's object map that the writers walk.
        currentPage = new PdfPage(store, sz, margins, mirror, ascent, descent, lineSkip, pdfScale, pageCounter++, this);
        store.add(currentPage);

        pageNode.addPage(currentPage);

        PdfContentStream content = new PdfStream(store);
        store.add(content);
        currentPage.setContent(content);

        // contentStream is read back from the page after setContent rather than taken from
        // content, so later drawing goes through the stream the page itself exposes.
        contentStream = currentPage.contentStream;

        return currentPage;
    }

    /**
     * Ends the open graphics block, then the text block, of the current page and marks it
     * inactive; a page must have been prepared, since currentPage is used without a check.
     */
    public void flushPage()
    {
        currentPage.closeGraphics();
        currentPage.closeText();
        currentPage.setActive(false);
    }

    /**
     * Does nothing when no page has been prepared yet.
     */
    public void setPageScale(float scale)
    {
        if (currentPage != null)
        {
            currentPage.setScale(scale);
        }
    }

    /**
     * Applies the stretch flag together with the mirror setting stored by the last prepareNextPage
     * call; without a current page it returns at once.
     */
    public void setLayoutFlags(boolean stretch, boolean abs_pos) {

        if (currentPage == null)
            return;

        currentPage.setLayout(stretch, mirrorMargins);
    }

    /**
     * Unlike flushPage, this tolerates a missing page and simply returns.
     */
    public void closePage()
    {
        if (currentPage == null)
        {
            return;
        }

        currentPage.close();
    }

    /**
     * Parses both documents, passing this document's object count as the source's startN, the same
     * pairing mergeDocuments uses before writeDocument joins two documents.
     */
    public void appendDocument(PdfDocument source, boolean prepend) throws Exception
    {
        this.parseDocument(0, false);
        source.parseDocument(this.getObjectCount(), false);
    }

    /**
     * Parses from object number 0; addToTail is passed through to the store.
     */
    public void prepareDocument(boolean addToTail) throws IOException
    {
        parseDocument(0, addToTail);
    }

    /**
     * Runs once per successful parse: header version, startxref offset, then the store parses
     * every object. A PdfFatalException propagates; any other failure is logged and leaves parsed
     * false, so catalog, info and encrypt stay unset and a later call tries again. On success an
     * empty info dictionary is made when the trailer has none.
     */
    public void parseDocument(int startN, boolean addToTail) throws IOException
    {
        if (parsed || newDocument)
        {
            return;
        }

        parseHeader();
        // The startxref offset goes into the store as an integer object before store.parse runs.
        addNumberObject(findStartXref());

        boolean failed = true;
        try
        {
            store.parse(startN, addToTail);
            failed = false;
        }
        catch(PdfFatalException e)
        {
            throw e;
        }
        catch (Exception ex1)
        {
            PdfUtil.logError(ex1.getMessage());
            ex1.printStackTrace();
        }

        if (!failed)
        {
            catalog = getRootDictionary();

            info = getInfoDictionary();
            if (info == null)
            {
                info = new PdfDictionary(store);
            }

            // Catalog and info are added to the store here; the writers later print their ids as
            // /Root and /Info in the trailer.
            store.add(catalog);
            store.add(info);

            encrypt = getEncryptDictionary();

            parsed = true;
        }

    }

    /**
     * Plain write: no merge source, a null password and allowed -1, a combination that skips the
     * encryption setup in writeDocument.
     */
    public void write(OutputStream stream) throws IOException
    {
        writeDocument(stream, null, false, null, -1);
    }

    /**
     * Encrypts through writeDocument unless encryptA or encryptB is set; allowed is handed to the
     * encryptor as the permission value.
     */
    public void writeEncrypted(OutputStream stream, String userPassword, int allowed) throws IOException
    {
        writeDocument(stream, null, false, userPassword, allowed);
    }

    /**
     * Writes this document with the pages of overlay stamped on the pages selected by targets,
     * reusing overlay pages in turn. Each overlay page's content is rewritten into a new stream
     * with its resource names prefixed by a time stamp before its resource dictionaries are merged
     * into the target page. alpha from 0 to 255 sets the overlay's opacity, and behind decides
     * whether the overlay is painted before or after the page's own content.
     */
    public void writeOverlay(OutputStream stream, PdfDocument overlay, boolean[] targets, int alpha, boolean behind, String userPassword, int allowed) throws IOException
    {
        if (overlay == null)
        {
            throw new IOException("Runtime Error: a document to overlay is missing");
        }

        PdfEncryption.Encryptor protection = null;
        byte[] fileID = getDocumentId();

        boolean enc128bit = true;
        PdfDictionaryBase eDic = null;

        // The encryption dictionary is only built when a user password is given and neither
        // encryptA nor encryptB is set; enc128bit is fixed to true, so revision 2 with 128 bits is
        // what is used.
        if (userPassword != null && !(encryptA | encryptB))
        {
            int enc_revision = 2;
            int enc_bits = 128;
            if (!enc128bit)
            {
                enc_revision = 1;
                enc_bits = 40;
            }

            eDic = new PdfDictionary(store);
            store.add(eDic);
            store.encryptor = new PdfEncryption.StandardEncryptor(eDic, fileID, userPassword, allowed, enc_revision, enc_bits);
        }

        if (newDocument)
        {
            setCreationDate();
        }

        String thisProducer = "";

        String suffix = "-";
        // The stamp is the millisecond clock plus 500 with '-' appended, minus its first seven
        // characters: a count of 1234567890123 gives 1234567890623-, which becomes 890623-.
        String thisStamp = ((System.currentTimeMillis() + 500) + suffix).substring(7);

        boolean renameMD = true;

        // The producer passed to the constructor is written after a fixed name prefix, replacing
        // any existing /Producer entry.
        setInfoEntry("Producer", "MELVATRO " + producer);

        PdfOutputStream pdfStream = new PdfOutputStream(stream);

        HashMap<Integer, Long> olist = new HashMap<Integer, Long>();

        try
        {
            // The header is '%PDF-' and the version, a newline and a '%' opening a second comment
            // line that the bytes in bom complete, ending with a newline; ISO-8859-1 keeps one
            // byte per character.
            byte[] hd = ("%PDF-" + getPdfVersion() + '\n' + '%').getBytes("ISO8859_1");
            byte[] bom = {(byte) 199, (byte) 229, (byte) 244, (byte) 229, (byte) 240, 10};

            pdfStream.write(hd, 0, hd.length);
            pdfStream.write(bom, 0, bom.length);
        }
        catch (UnsupportedEncodingException e1)
        {
        }

        // refs maps references to integers. overlay.registerSharedObjects fills it from the
        // overlay's pages using this document's resource references, and each later mapReferences
        // call and both assignObjectNumbers calls take it.
        HashMap<PdfReference, Integer> refs = new HashMap<PdfReference, Integer>();
        HashSet resourceRefs = collectResourceObjects();

        if (resourceRefs.size() > 0)
        {
            overlay.registerSharedObjects(resourceRefs, refs);
        }

        try
        {
            // When this document has no /URI /Base and the overlay has one, the overlay's is taken
            // over, as its whole /URI dictionary when this root has none or as just the /Base
            // string; a failure here only logs a warning.
            PdfDictionaryBase root = getRootDictionary();
            PdfDictionaryBase overlayRoot = overlay.getRootDictionary();
            PdfDictionaryBase uri = (PdfDictionaryBase) root.store.resolve(root.get("URI"));
            PdfDictionaryBase overlayUri = (PdfDictionaryBase) overlayRoot.store.resolve(overlayRoot.get("URI"));

            PdfString base = uri == null ? null : (PdfString) uri.get("Base");
            PdfString overlayBase = overlayUri == null ? null : (PdfString) overlayUri.get("Base");

            if (base == null && overlayBase != null)
            {
                if (uri == null)
                {
                    root.put("URI", overlayUri);
                }
                else
                {
                    uri.put("Base", overlayBase);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get number of pages of merged document");
        }

        try
        {
            // The page list of this document is built here if needed, so the target loop's
            // getPageCount and getPage calls use the cached list.
            int oPageCount = overlay.getPageCount();
            if (pages == null)
            {
                getPageCount();
            }

            // One slot per overlay page for each resource category, for the resource dictionary
            // itself and for the annotation array; the target loop reads them by overlay page
            // index.
            PdfDictionary[] oFonts = new PdfDictionary[oPageCount];
            PdfDictionary[] oXO = new PdfDictionary[oPageCount];
            PdfDictionary[] oES = new PdfDictionary[oPageCount];
            PdfDictionary[] oShade = new PdfDictionary[oPageCount];
            PdfDictionary[] oPat = new PdfDictionary[oPageCount];
            PdfDictionary[] oCol = new PdfDictionary[oPageCount];

            PdfDictionary[] oRes = new PdfDictionary[oPageCount];
            PdfArray[] oAnno = new PdfArray[oPageCount];

            PdfReference oSet = null;
            PdfReference oReset = null;

            // For drawing on top, two one-line streams are shared by all target pages: 'q' saves
            // the graphics state and 'Q' restores it, so the target's own content can be enclosed
            // and its state changes do not reach the overlay.
            if (!behind)
            {
                PdfContentStream cSet = new PdfContentStream(overlay.store, true);
                overlay.store.add(cSet);
                cSet.data = "q\n".getBytes();
                oSet = new PdfReference(cSet.id, overlay.store);

                PdfContentStream cReset = new PdfContentStream(overlay.store, true);
                overlay.store.add(cReset);
                cReset.data = "Q\n".getBytes();
                oReset = new PdfReference(cReset.id, overlay.store);
            }

            String[] pagesCtc = new String[oPageCount];

            PdfContentStream[] oConts = new PdfContentStream[oPageCount];
            PdfReference[] oRefe = new PdfReference[oPageCount];

            for (int i = 0; i < oPageCount; i++)
            {
                // A null page means the overlay's page list and page count disagree, which aborts
                // the whole write.
                PdfPage pPage = overlay.getPage(i);
                if (pPage == null)
                {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }

                // Each category is resolved whether given directly or by reference. A page without
                // /Resources gets an empty dictionary, so the ExtGState added below and the
                // renamed copies have a place to go.
                oRes[i] = (PdfDictionary) pPage.getResolved("Resources");
                if (oRes[i] != null)
                {
                    oFonts[i] = (PdfDictionary) pPage.store.resolve(oRes[i].get("Font"));

                    oXO[i] = (PdfDictionary) pPage.store.resolve(oRes[i].get("XObject"));

                    oES[i] = (PdfDictionary) pPage.store.resolve(oRes[i].get("ExtGState"));

                    oShade[i] = (PdfDictionary) pPage.store.resolve(oRes[i].get("Shading"));

                    oPat[i] = (PdfDictionary) pPage.store.resolve(oRes[i].get("Pattern"));

                    oCol[i] = (PdfDictionary) pPage.store.resolve(oRes[i].get("ColorSpace"));
                }
                else
                {
                    oRes[i] = new PdfDictionary(overlay.store);
                    pPage.set("Resources", oRes[i]);
                }

                // The page's content as text; the alpha and behind wrappers and the name prefixes
                // are applied to this string before it becomes the new content stream.
                oAnno[i] = (PdfArray) pPage.store.resolve(pPage.get("Annots"));
                pagesCtc[i] = pPage.getContentText();

                String ctcPrefix = "";
                String ctcDoAppend = "";

                // Below full opacity two graphics states are added to the overlay page: one with
                // stroke and fill alpha set to alpha/255, for example 128 giving about 0.502, and
                // one setting both back to 1. The content text is enclosed by 'gs' operators that
                // select them.
                if (alpha < 255)
                {
                    String setStateName = "Overlay-Set";
                    String resetStateName = "Overlay-Reset";

                    if (oES[i] == null)
                    {
                        oES[i] = new PdfDictionary(overlay.store);
                        oRes[i].set("ExtGState", oES[i]);
                    }

                    // The overlay page becomes a transparency group in DeviceRGB when it has none;
                    // an existing group keeps its colour space but gets non-isolated, non-knockout
                    // transparency settings.
                    PdfDictionary gs = (PdfDictionary) pPage.store.resolve(pPage.get("Group"));
                    if (gs == null)
                    {
                        gs = new PdfDictionary(overlay.store);
                        gs.set("Type", new PdfName("Group"));
                        gs.set("CS", new PdfName("DeviceRGB"));
                        pPage.set("Group", gs);
                    }
                    gs.set("I", new PdfBoolean(false));
                    gs.set("K", new PdfBoolean(false));
                    gs.set("S", new PdfName("Transparency"));

                    PdfDictionary o_gState = new PdfDictionary(overlay.store);
                    PdfReal o_alpha = new PdfReal((float) alpha / 255);
                    o_gState.set("CA", o_alpha);
                    o_gState.set("ca", o_alpha);
                    overlay.store.add(o_gState);
                    PdfReference o_gr = new PdfReference(o_gState.id, overlay.store);
                    o_gr.mapReferences(refs);

                    PdfDictionary c_gState = new PdfDictionary(overlay.store);
                    PdfReal c_alpha = new PdfReal((float) 1.0);
                    c_gState.set("CA", c_alpha);
                    c_gState.set("ca", c_alpha);
                    overlay.store.add(c_gState);
                    PdfReference c_gr = new PdfReference(c_gState.id, overlay.store);
                    c_gr.mapReferences(refs);

                    oES[i].set(setStateName, o_gr);
                    oES[i].set(resetStateName, c_gr);

                    // The preamble already uses the stamped names because renameResources, run
                    // below on this ExtGState dictionary, re-keys Overlay-Set and Overlay-Reset
                    // with thisStamp in front. The text '/890623-Overlay-Set' contains no
                    // '/Overlay-Set', so it is not prefixed a second time.
                    ctcPrefix = "/" + thisStamp + setStateName + " gs\n"; // set alpha preamble
                    ctcDoAppend = "\n/" + thisStamp + resetStateName + " gs\n"; // reset alpha preamble

                    pagesCtc[i] = ctcPrefix + pagesCtc[i] + ctcDoAppend;
                }

                // Drawn behind, the overlay text is enclosed in q and Q, so its state changes end
                // before the target's content that follows it.
                if (behind)
                {
                    pagesCtc[i] = "q\n" + pagesCtc[i] + "\nQ";
                }

                // A new stream replaces /Contents on the overlay page; the old content lives on
                // only as the text in pagesCtc.
                oConts[i] = new PdfContentStream(overlay.store, true);
                overlay.store.add(oConts[i]);
                oRefe[i] = new PdfReference(oConts[i].id, overlay.store);
                oRefe[i].mapReferences(refs);

                pPage.set("Contents", oRefe[i]);

                // Each category is copied into a new dictionary with stamped keys while the same
                // names are rewritten in the content text; the page's resources then point at the
                // copy and the arrays keep it for merging. ExtGState is handled after the alpha
                // states were added, so those names are stamped too.
                if (oFonts[i] != null)
                {
                    PdfDictionary resF = new PdfDictionary(overlay.store);
                    pagesCtc[i] = renameResources(thisStamp, refs, oFonts[i], pagesCtc[i], resF);
                    oRes[i].set("Font", resF);
                    oFonts[i] = resF;
                }
                if (oXO[i] != null)
                {
                    PdfDictionary resXO = new PdfDictionary(overlay.store);
                    pagesCtc[i] = renameResources(thisStamp, refs, oXO[i], pagesCtc[i], resXO);
                    oRes[i].set("XObject", resXO);
                    oXO[i] = resXO;
                }
                if (oShade[i] != null)
                {
                    PdfDictionary resShade = new PdfDictionary(overlay.store);
                    pagesCtc[i] = renameResources(thisStamp, refs, oShade[i], pagesCtc[i], resShade);
                    oRes[i].set("Shading", resShade);
                    oShade[i] = resShade;
                }
                if (oES[i] != null)
                {
                    PdfDictionary resES = new PdfDictionary(overlay.store);
                    pagesCtc[i] = renameResources(thisStamp, refs, oES[i], pagesCtc[i], resES);
                    oRes[i].set("ExtGState", resES);
                    oES[i] = resES;
                }
                if (oPat[i] != null)
                {
                    PdfDictionary resPat = new PdfDictionary(overlay.store);
                    pagesCtc[i] = renameResources(thisStamp, refs, oPat[i], pagesCtc[i], resPat);
                    oRes[i].set("Pattern", resPat);
                    oPat[i] = resPat;
                }
                if (oCol[i] != null)
                {
                    PdfDictionary resCol = new PdfDictionary(overlay.store);
                    pagesCtc[i] = renameResources(thisStamp, refs, oCol[i], pagesCtc[i], resCol);
                    oRes[i].set("ColorSpace", resCol);
                    oCol[i] = resCol;
                }

                // Only referenced /Link annotations are kept; a direct annotation or one of
                // another subtype is left out of the new array.
                if (oAnno[i] != null)
                {
                    PdfArray annos = new PdfArray(overlay.store);
                    for (PdfObject aRef : oAnno[i].items)
                    {
                        if (aRef.getType() == 2) // reference
                        {
                            PdfBaseObject annot = overlay.store.resolve((PdfReference) aRef);
                            if (annot.getType() == 10) // dictionary
                            {
                                PdfBaseObject subtype = ((PdfDictionary) annot).get("Subtype");
                                if (subtype != null && "/Link".equals(subtype.toString())) // copy link annotations only
                                    annos.add(aRef);
                            }
                        }
                    }
                    annos.mapReferences(refs);
                    pPage.set("Annots", annos);
                    oAnno[i] = annos;
                }

                // The content text goes back to bytes in ISO-8859-1, the charset getContentText
                // read them in, so every byte is kept as it was.
                oConts[i].data = pagesCtc[i].getBytes("ISO8859_1");
            }

            int overlayIndex = 0;
            // With no overlay pages nothing is stamped. Otherwise each selected target page takes
            // overlay page overlayIndex modulo the overlay count: with two overlay pages and
            // targets true for pages 0, 1 and 2, they get overlay pages 0, 1 and 0. targets needs
            // at least as many entries as this document has pages.
            if (oPageCount > 0)
            {
                for (int i = 0; i < getPageCount(); i++)
                {
                    if (!targets[i])
                    {
                        continue;
                    }
                    int j = overlayIndex % oPageCount;

                    PdfPage targetPage = getPage(i);

                    // A target page without /Resources gets an empty dictionary; then each
                    // non-empty overlay category is merged into the matching target dictionary,
                    // created when missing.
                    PdfDictionary targetResources = (PdfDictionary) targetPage.getResolved("Resources");
                    if (targetResources == null)
                    {
                        targetResources = new PdfDictionary(store);
                        targetPage.set("Resources", targetResources);
                    }

                    if (oFonts[j] != null && !oFonts[j].isEmpty())
                    {
                        PdfDictionary targetFonts = resolveDict(targetResources, "Font");
                        if (targetFonts == null)
                        {
                            targetFonts = new PdfDictionary(store);
                            targetResources.set("Font", targetFonts);
                        }
                        // putAll takes true for every category except ColorSpace, which is merged
                        // with false.
                        targetFonts.putAll(oFonts[j], true);
                    }

                    if (oXO[j] != null && !oXO[j].isEmpty())
                    {
                        PdfDictionary targetXO = resolveDict(targetResources, "XObject");
                        if (targetXO == null)
                        {
                            targetXO = new PdfDictionary(store);
                            targetResources.set("XObject", targetXO);
                        }
                        targetXO.putAll(oXO[j], true);
                    }

                    if (oShade[j] != null && !oShade[j].isEmpty())
                    {
                        PdfDictionary targetShade = resolveDict(targetResources, "Shading");
                        if (targetShade == null)
                        {
                            targetShade = new PdfDictionary(store);
                            targetResources.set("Shading", targetShade);
                        }
                        targetShade.putAll(oShade[j], true);
                    }

                    if (oES[j] != null && !oES[j].isEmpty())
                    {
                        PdfDictionary targetES = resolveDict(targetResources, "ExtGState");
                        if (targetES == null)
                        {
                            targetES = new PdfDictionary(store);
                            targetResources.set("ExtGState", targetES);
                        }
                        targetES.putAll(oES[j], true);
                    }

                    if (oPat[j] != null && !oPat[j].isEmpty())
                    {
                        PdfDictionary targetPat = resolveDict(targetResources, "Pattern");
                        if (targetPat == null)
                        {
                            targetPat = new PdfDictionary(store);
                            targetResources.set("Pattern", targetPat);
                        }
                        targetPat.putAll(oPat[j], true);
                    }

                    if (oCol[j] != null && !oCol[j].isEmpty())
                    {
                        PdfDictionary targetCol = resolveDict(targetResources, "ColorSpace");
                        if (targetCol == null)
                        {
                            targetCol = new PdfDictionary(store);
                            targetResources.set("ColorSpace", targetCol);
                        }
                        targetCol.putAll(oCol[j], false);
                    }

                    if (oAnno[j] != null && oAnno[j].size() > 0)
                    {
                        // /Annots is an entry of the page, not of its resources.
                        PdfArray targetAnno = resolveArray(targetPage, "Annots");
                        if (targetAnno == null)
                        {
                            targetAnno = new PdfArray(store);
                            targetPage.set("Annots", targetAnno);
                        }
                        targetAnno.addAll(oAnno[j]);
                    }

                    // Under reduced opacity the target page gets the same transparency group
                    // settings as the overlay page.
                    if (alpha < 255)
                    {
                        PdfDictionary gs = resolveDict(targetResources, "Group");
                        if (gs == null)
                        {
                            gs = new PdfDictionary(overlay.store);
                            gs.set("Type", new PdfName("Group"));
                            gs.set("CS", new PdfName("DeviceRGB"));
                            targetPage.set("Group", gs);
                        }

                        gs.set("I", new PdfBoolean(false));
                        gs.set("K", new PdfBoolean(false));
                        gs.set("S", new PdfName("Transparency"));
                    }

                    PdfBaseObject origContent = targetPage.get("Contents");
                    // A page without content gets an empty array, which takes the overlay.
                    if (origContent == null)
                    {
                        origContent = new PdfArray(store);
                        targetPage.set("Contents", (PdfObject) origContent);
                    }

                    // A reference to a stream is wrapped in a new array holding that reference. A
                    // reference to an array is used through the resolved array, so the insertions
                    // below change that array itself. A direct array is used as it stands.
                    switch (origContent.getType())
                    {
                        case 2: // reference
                            PdfBaseObject resolved = targetPage.getResolved("Contents");
                            // A single content stream (a text object or a stream) is wrapped in
                            // a new array so that the overlay streams can be inserted before or
                            // after it.
                            if (resolved.getType() == 11 || resolved.getType() == 14) // Reference to Stream
                            {
                                PdfArray scArr = new PdfArray(resolved.store);
                                scArr.add(origContent);
                                targetPage.put("Contents", scArr);
                                origContent = scArr;
                            }
                            if (resolved.getType() == 9) // Reference to Array
                            {
                                origContent = resolved;
                            }
                            break;
                        default:
                            break;
                    }

                    // Behind: the overlay stream goes first, so the target paints over it. In
                    // front: the order becomes q, the original streams, Q, then the overlay, so
                    // the overlay starts from the restored state.
                    if (behind)
                    {
                        ((PdfArray) origContent).insert(0, oRefe[j]);
                    }
                    else
                    {
                        ((PdfArray) origContent).insert(0, oSet);
                        ((PdfArray) origContent).add(oReset);
                        ((PdfArray) origContent).add(oRefe[j]);
                    }

                    overlayIndex++;
                }
            }
        }
        catch (PdfParseException le)
        {
            throw le;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException(e);
        }

        // This document is numbered from 1 with catalog and info mapped through refs; the overlay
        // continues from the next free number without its catalog, info or any /Catalog
        // dictionary, so only this document's catalog becomes /Root.
        overlay.assignObjectNumbers(this.assignObjectNumbers(1, refs, true), refs, false);

        // Pages are finished after numbering and before any object is written.
        this.finishAllPages();

        // Objects are written in ascending original object number through a TreeMap copy. Unused
        // ids are skipped, and an id whose object cannot be loaded is marked unused and not
        // written.
        Set<Map.Entry<Integer, PdfObjectId>> oset = new TreeMap<Integer, PdfObjectId>(store.objects).entrySet();
        for (Map.Entry<Integer, PdfObjectId> pairs : oset)
        {
            PdfObjectId id = pairs.getValue();

            if (!id.used)
            {
                continue;
            }

            PdfBaseObject obj = store.getObject(id, false);
            if (obj == null)
            {
                id.used = false;
                continue;
            }

            // renameMD is true here, so fixDestinations returns without changing anything.
            fixDestinations(thisProducer, obj, renameMD);

            obj.write(pdfStream, this, olist, protection);
        }


        // The overlay's objects share this document's encryptor. Its catalog id is marked unused
        // so that catalog is not written, and objects without a positive new number are skipped as
        // well.
        overlay.store.encryptor = this.store.encryptor;
        overlay.catalog.id.used = false;

        oset = new TreeMap<Integer, PdfObjectId>(overlay.store.objects).entrySet();
        for (Map.Entry<Integer, PdfObjectId> pairs : oset)
        {
            PdfObjectId id = pairs.getValue();
            if (!id.used)
            {
                continue;
            }

            PdfBaseObject obj = overlay.store.getObject(id, false);
            if (obj == null || (obj.id == null) || obj.id.newNumber <= 0)
            {
                continue;
            }

            obj.write(pdfStream, overlay, olist, protection);
        }

        // The encryption dictionary is written last, after store.encryptor is cleared and with a
        // null protection, so it is not passed through the encryptor.
        if (eDic != null)
        {
            this.store.encryptor = null;
            eDic.write(pdfStream, this, olist, null);
        }

        // The byte offset where the xref table starts; the trailer's startxref gives this number.
        Long xrefPos = pdfStream.getPosition();

        // The table runs from 0 to the highest object number written: entry 0 is the head free
        // entry, gaps get a fixed free line, and each written object gets its offset padded to ten
        // digits. With objects 1, 2 and 5 written, lines for 1 and 2 come first, then free lines
        // for 3 and 4, then 5. At least one object must have been written.
        Set set = new TreeMap(olist).entrySet();

        Object[] arr = set.toArray();
        Map.Entry last = (Map.Entry) arr[arr.length - 1];
        pdfStream.write(("xref\n0 " + (((Integer) last.getKey()) + 1) + "\n").getBytes());
        pdfStream.write("0000000000 65535 f \n".getBytes());

        int j = 1;
        Iterator it = set.iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            Integer key = (Integer) entry.getKey();
            while (j < key)
            {
                pdfStream.write("0000000016 00000 f \n".getBytes());
                j++;
            }
            Long val = (Long) entry.getValue();
            String xp = val.toString();
            int len = xp.length();
            if (len < 10)
            {
                // An offset of 1234 gets six zeros in front, giving 0000001234; offsets of ten or
                // more digits are written unpadded.
                pdfStream.write("0000000000".substring(len).getBytes());
            }
            pdfStream.write((xp + " 00000 n \n").getBytes());
            j++;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("trailer\n");
        sb.append("<<\n");
        sb.append("/Info ").append(info.id.toString()).append(" R\n");
        sb.append("/Root ").append(catalog.id.toString()).append(" R\n");
        // /Size is one past the highest object number, as the xref table above runs to it.
        sb.append("/Size ").append((((Integer) last.getKey()) + 1)).append("\n");
        if (eDic != null)
        {
            sb.append("/Encrypt ").append(eDic.id.toString()).append(" R\n");
        }
        // Both /ID strings are the same bytes from getDocumentId, written as hex.
        sb.append("/ID [<").append(PdfUtil.toHex(fileID)).append("><").append(PdfUtil.toHex(fileID)).append(">]\n");
        sb.append(">>\n");
        sb.append("startxref\n").append(xrefPos).append("\n");
        sb.append("%%EOF\n");
        pdfStream.write(sb.toString().getBytes());
        pdfStream.flush();

    }

    /**
     * Returns the named entry as a dictionary, resolving one reference level; null when the entry
     * is missing or is neither a dictionary nor a reference to one.
     */
    private PdfDictionary resolveDict(PdfDictionary dict, String objName) throws PdfParseException {

            PdfDictionary res = null;
            PdfBaseObject obj = dict.get(objName);
            if (obj == null)
            {
                return res;
            }

            if (obj.getType() == 2) // reference
            {
                obj = obj.store.resolve((PdfReference) obj);
                if (obj.getType() == 10) // dictionary
                {
                    res = (PdfDictionary) obj;
                }
            }
            else if (obj.getType() == 10)
            {
                res = (PdfDictionary) obj;
            }

            return res;
    }

    /**
     * Same as resolveDict but for arrays: null when the entry is missing or is neither an array
     * nor a reference to one.
     */
    private PdfArray resolveArray(PdfDictionary dict, String objName) throws PdfParseException {

        PdfArray res = null;
        PdfBaseObject obj = dict.get(objName);
        if (obj == null)
        {
            return res;
        }

        if (obj.getType() == 2) // reference
        {
            obj = obj.store.resolve((PdfReference) obj);
            if (obj.getType() == 9) // array
            {
                res = (PdfArray) obj;
            }
        }
        else if (obj.getType() == 9)
        {
            res = (PdfArray) obj;
        }

        return res;
    }

    /**
     * Copies every entry of res into thisRes under prefix plus its name and rewrites each '/name'
     * in the content text to '/prefixname' with RegExpUtil.replace, then maps the copy's
     * references through refs. With prefix 890623- and a font F1, the key becomes 890623-F1 and
     * '/F1' in the text becomes '/890623-F1'. res itself is not modified; the caller keeps the
     * returned text.
     */
    private String renameResources(String prefix, HashMap refs, PdfDictionary res, String resCtc, PdfDictionary thisRes)
            throws IOException
    {
        Iterator it = res.entries.keySet().iterator();
        while (it.hasNext())
        {
            Object rn = it.next();
            Object obj = res.entries.get(rn);
            thisRes.set(prefix + rn.toString(), (PdfObject) obj);

            String slashRn = "/" + rn.toString();
            resCtc = RegExpUtil.replace(resCtc, slashRn, "/" + prefix + rn.toString());
        }
        thisRes.mapReferences(refs);
        return resCtc;
    }

    /**
     * A set document id property yields a fixed test producer string; otherwise the string carries
     * the version returned by getVersion().
     */
    public String getProducerString()
    {
        String testID = getDocumentProperty("melvatro.document.id");
        if (testID != null)
        {
            return "MELVATRO Test";
        }

        return "MELVATRO v." + MELVATRO.getVersion();
    }

    /**
     * Writes this document, merged with source when one is given. With a source, the source's
     * pages join this page tree, /Count becomes the sum of both counts, outlines and named
     * destinations are merged, and shared resources are registered before numbering. prepend
     * decides whether this document's objects come before the source's in the file; either way
     * this document is numbered first, from 1.
     */
    public void writeDocument(OutputStream stream, PdfDocument source,
                              boolean prepend, String userPassword, int allowed) throws IOException
    {
        PdfEncryption.Encryptor protection = null;
        byte[] fileID = getDocumentId();

        boolean enc128bit = true;
        PdfDictionaryBase eDic = null;

        // Encryption is set up when a password or a positive permission value is given, unless
        // encryptA or encryptB is set; the password 'empty' is treated as no user password.
        if ((userPassword != null || allowed > 0) && !(encryptA | encryptB))
        {
            int enc_revision = 2;
            int enc_bits = 128;
            if (!enc128bit)
            {
                enc_revision = 1;
                enc_bits = 40;
            }

            if ("empty".equals(userPassword))
            {
                userPassword = null;
            }

            eDic = new PdfDictionary(store);
            store.add(eDic);
            store.encryptor = new PdfEncryption.StandardEncryptor(eDic, fileID, userPassword, allowed, enc_revision, enc_bits);
        }

        if (newDocument)
        {
            setCreationDate();
        }

        String thisProducer = "";

        String suffix = "-";
        // Unlike writeOverlay, the stamp keeps all its digits. It is passed to mergeOutlines as
        // the source suffix and used by fixDestinations as the prefix for the source's string
        // destinations.
        String thisStamp = (System.currentTimeMillis() + 500) + suffix;

        boolean renameMD = true;

        // A system property can replace the producer string; a SecurityException or any other
        // Throwable while reading it keeps the computed value.
        String prod = getProducerString();
        {
            try
            {
                prod = System.getProperty("melvatro.producer.application", prod);
            }
            catch (Throwable ignore)
            {
            }
        }
        setInfoEntry("Producer", prod);

        PdfOutputStream pdfStream = new PdfOutputStream(stream);

        HashMap<Integer, Long> olist = new HashMap<Integer, Long>();

        try
        {
            byte[] hd = ("%PDF-" + getPdfVersion() + '\n' + '%').getBytes("ISO8859_1");
            byte[] bom = {(byte) 199, (byte) 229, (byte) 244, (byte) 229, (byte) 240, 10};

            pdfStream.write(hd, 0, hd.length);
            pdfStream.write(bom, 0, bom.length);
        }
        catch (UnsupportedEncodingException e1)
        {
        }

        HashMap<PdfReference, Integer> refs = new HashMap<PdfReference, Integer>();

        // With a source, this document's resource references are registered with the source's
        // pages into refs before any renumbering.
        if (source != null)
        {
            HashSet resourceRefs = collectResourceObjects();
            if (resourceRefs.size() > 0)
            {
                source.registerSharedObjects(resourceRefs, refs);
            }
            try
            {
                PdfDictionaryBase root = getRootDictionary();
                PdfDictionaryBase sourceRoot = source.getRootDictionary();
                PdfDictionaryBase uri = (PdfDictionaryBase) root.store.resolve(root.get("URI"));
                PdfDictionaryBase sourceUri = (PdfDictionaryBase) sourceRoot.store.resolve(sourceRoot.get("URI"));

                PdfString base = uri == null ? null : (PdfString) uri.get("Base");
                PdfString sourceBase = sourceUri == null ? null : (PdfString) sourceUri.get("Base");

                if (base == null && sourceBase != null)
                {
                    if (uri == null)
                    {
                        root.put("URI", sourceUri);
                    }
                    else
                    {
                        uri.put("Base", sourceBase);
                    }
                }

                // The source page tree is merged into this root's /Kids through mergeKids, and
                // /Count is set from the two counts read before the merge, for example 3 and 2
                // giving 5.
                PdfReference pagesRef = (PdfReference) root.get("Pages");
                if (pagesRef != null)
                {
                    PdfDictionaryBase pageNode = (PdfDictionaryBase) store.resolve(pagesRef);
                    if (pageNode != null)
                    {
                        PdfArray kids = (PdfArray) pageNode.get("Kids");
                        PdfReference sourcePagesRef = (PdfReference) sourceRoot.get("Pages");
                        if (sourcePagesRef != null)
                        {
                            int parentCount = getPageCount();
                            int count = source.getPageCount();

                            kids.mergeKids(sourcePagesRef, pagesRef, source, prepend);
                            pageNode.put("Count", new PdfInteger(parentCount + count));
                        }
                    }
                }

                // mergeOutlines returns false only when both documents have a /Dests name tree,
                // which switches on destination renaming in fixDestinations.
                renameMD = mergeOutlines(source, prepend, thisProducer, thisStamp, renameMD);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                PdfUtil.logWarning("Cannot get number of pages of merged document");
            }
        }

        // Numbering runs before any object is written: this document from 1 with catalog and info
        // mapped through refs, the source from where this one stopped. If this document ends at
        // 40, the source starts at 41.
        int nextNumber = this.assignObjectNumbers(1, refs, true);
        if (source != null)
        {
            source.assignObjectNumbers(nextNumber, refs, true);
            source.finishAllPages();
        }
        // Without prepend, the source's objects come first in the file; ids whose store is not the
        // source's own are skipped.
        if (source != null && !prepend)
        {
            source.store.encryptor = this.store.encryptor;
            Set<Map.Entry<Integer, PdfObjectId>> oset = new TreeMap<Integer, PdfObjectId>(source.store.objects).entrySet();
            for (Map.Entry<Integer, PdfObjectId> pairs : oset)
            {
                PdfObjectId id = pairs.getValue();
                if (!id.used || id.store != source.store)
                {
                    continue;
                }

                // An id with no loadable object is written as an empty dictionary under that id,
                // so every numbered id gets an entry.
                PdfBaseObject obj = source.store.getObject(id, false);
                if (obj == null)
                {
                    obj = new PdfDictionary(store);
                    obj.id = id;
                }

                fixDestinations(thisStamp, obj, renameMD);

                obj.write(pdfStream, source, olist, protection);
            }
        }

        // This document's pages are finished and its store prepared for writing only after the
        // source objects, if any, were written.
        finishAllPages();

        this.store.prepareForWrite();

        Set<Map.Entry<Integer, PdfObjectId>> oset = new TreeMap<Integer, PdfObjectId>(store.objects).entrySet();
        for (Map.Entry<Integer, PdfObjectId> pairs : oset)
        {
            PdfObjectId id = pairs.getValue();

            if (!id.used)
            {
                continue;
            }

            PdfBaseObject obj = store.getObject(id, false);
            if (obj == null)
            {
                obj = new PdfDictionary(store);
                obj.id = id;
            }

            // This document's string destinations get the empty thisProducer in front, which
            // leaves their text as it was.
            fixDestinations(thisProducer, obj, renameMD);

            obj.write(pdfStream, this, olist, protection);
        }

        // With prepend, the source's objects follow this document's, written the same way as in
        // the branch above.
        if (source != null && prepend)
        {
            source.store.encryptor = this.store.encryptor;
            oset = new TreeMap<Integer, PdfObjectId>(source.store.objects).entrySet();
            for (Map.Entry<Integer, PdfObjectId> pairs : oset)
            {
                PdfObjectId id = pairs.getValue();
                if (!id.used || id.store != source.store)
                {
                    continue;
                }

                PdfBaseObject obj = source.store.getObject(id, false);
                if (obj == null)
                {
                    obj = new PdfDictionary(store);
                    obj.id = id;
                }

                fixDestinations(thisStamp, obj, renameMD);

                obj.write(pdfStream, source, olist, protection);
            }
        }

        if (eDic != null)
        {
            this.store.encryptor = null;
            eDic.write(pdfStream, this, olist, null);
        }

        // The table has one line per written object plus entry 0 and writes no gap lines, so it
        // relies on the consecutive numbers assignObjectNumbers gave; /Size is the same count.
        Long xrefPos = pdfStream.getPosition();
        pdfStream.write(("xref\n0 " + (olist.size() + 1) + "\n").getBytes());
        pdfStream.write("0000000000 65535 f \n".getBytes());

        Set set = new TreeMap(olist).entrySet();
        Iterator it = set.iterator();

        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            Long val = (Long) entry.getValue();
            String xp = val.toString();
            int len = xp.length();
            if (len < 10)
            {
                pdfStream.write("0000000000".substring(len).getBytes());
            }
            pdfStream.write((xp + " 00000 n \n").getBytes());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("trailer\n");
        sb.append("<<\n");
        sb.append("/Info ").append(info.id.toString()).append(" R\n");
        sb.append("/Root ").append(catalog.id.toString()).append(" R\n");
        sb.append("/Size ").append((olist.size() + 1)).append("\n");
        if (eDic != null)
        {
            sb.append("/Encrypt ").append(eDic.id.toString()).append(" R\n");
        }
        sb.append("/ID [<").append(PdfUtil.toHex(fileID)).append("><").append(PdfUtil.toHex(fileID)).append(">]\n");
        sb.append(">>\n");
        sb.append("startxref\n").append(xrefPos).append("\n");
        sb.append("%%EOF\n");
        pdfStream.write(sb.toString().getBytes());
        pdfStream.flush();

    }

    // appends the titles of an outline level and its children, indented by depth
    private String appendOutlineTitles(String text, int depth, PdfDictionaryBase item) throws PdfParseException
    {
        // The visited set is seeded with the first item, so a chain that leads back to it stops.
        Set<Object> visited = new HashSet<Object>();
        visited.add(outlineKey(item));
        return appendOutlineTitles(text, depth, item, visited);
    }

    /**
     * Indirect items are keyed by their object id, direct ones by identity.
     */
    private static Object outlineKey(PdfDictionaryBase item)
    {
        return item.id != null ? item.id : item;
    }

    /**
     * Walks the sibling chain from item, writing each /Title on its own line after two spaces per
     * depth level and descending into /First before moving to /Next. Each item is visited once, so
     * a cyclic outline ends rather than looping. With A having child B, followed by C, the text
     * gets 'A', '  B' and 'C' as lines.
     */
    private String appendOutlineTitles(String text, int depth, PdfDictionaryBase item, Set<Object> visited) throws PdfParseException
    {
        String indent = "";
        for (int i = 0; i < depth; i++)
        {
            indent = indent + "  ";
        }

        PdfDictionaryBase current = item;
        do
        {
            PdfString title = (PdfString) current.get("Title");
            if (title != null)
            {
                text = text + indent + title.getText() + "\n";
            }

            PdfDictionaryBase first = (PdfDictionaryBase) store.resolve(current.get("First"));
            if (first != null && visited.add(outlineKey(first)))
            {
                text = appendOutlineTitles(text, depth + 1, first, visited);
            }

            current = (PdfDictionaryBase) store.resolve(current.get("Next"));
        }
        while (current != null && visited.add(outlineKey(current)));

        return text;
    }

    /**
     * Returns the outline titles as indented lines, or an empty string when there is no outline.
     */
    public String getOutlineText() throws PdfParseException
    {
        String text = "";
        PdfDictionaryBase outlines = getRootDictionary().getDictionary(this, "Outlines");
        // An empty outline has no /First.
        if (outlines != null && outlines.get("First") != null)
        {
            PdfReference first = (PdfReference) outlines.get("First");
            text = appendOutlineTitles(text, 0, (PdfDictionaryBase) store.resolve(first));
        }
        return text;
    }

    protected PdfContentStream contentStream; // current stream that contents can be written to
    /**
     * Keys recorded by markVisited; each lookup scans the whole list.
     */
    private ArrayList visitedKeys = new ArrayList(200000);
    public String pdfVersion = "1.5"; // Default PDF version
    public boolean xref_14;
    public PdfDictionaryBase catalog;
    private PdfDictionaryBase info;
    private PdfDictionaryBase encrypt;
    public FontCache fontCache;
    protected boolean mirrorMargins;
    protected String language = "en";
    public boolean overlayEnabled;
    /**
     * When encryptA or encryptB is set, the writers skip the standard encryption setup and
     * createColorSpaces adds calibrated default colour spaces.
     */
    public boolean encryptA;
    public boolean encryptB;

    /**
     * Flat list of page dictionaries filled by the first getPageCount call and cached;
     * getPageNumberOf removes entries from it.
     */
    private List pages;

    public String metadata;

    /**
     * Value given to the constructor; writeOverlay puts it into /Producer.
     */
    private String producer;

    /**
     * A PDF string literal, parentheses included, drawn by the scalePages watermark.
     */
    private static final String evaluationText = "(melvatro evaluation copy. visit http://www.vendor.example)";

    /**
     * Set only after a successful parse, which makes later parseDocument calls return at once.
     */
    private boolean parsed;

    public ObjectStore store;

    /**
     * Read by findStartXref and getFirstPageNumber; getLinearization returns its result without
     * storing it here.
     */
    private Linearization linearization;

    /**
     * The raw bytes the parser scans; new documents leave it null.
     */
    private ByteSource source;

    /**
     * Index given to the next prepared page, starting at 0.
     */
    protected int pageCounter;

    protected PdfPage currentPage;

    /**
     * Read by collectResourceObjects so template resources take part in resource sharing; it may
     * be null.
     */
    protected HashMap<String, PdfTemplate> templates;

    // Read by the pages: a trimmed document never rotates its pages, and a Lab colour document
    // gives its pages and patterns calibrated colour spaces.
    public boolean trimmed;

    public boolean labColor;

    public String getLanguage()
    {
        return language;
    }

    /**
     * A null value is ignored and an unchanged value leaves the catalog alone; any other value
     * replaces /Lang.
     */
    public void setLanguage(String value)
    {
        if (value == null)
        {
            return;
        }

        if (!language.equals(value))
        {
            language = value;
            catalog.put("Lang", new PdfString(language));
        }
    }

    public PdfDocument(byte[] buffer, String suppressNotice, String producer)
            throws IOException
    {
        this(new ByteSource(buffer), suppressNotice, producer);
    }

    /**
     * Rejects a source with no bytes; parsing waits for parseDocument, so catalog and info are
     * still null here.
     */
    public PdfDocument(ByteSource source, String suppressNotice, String producer)
            throws IOException
    {
        if (source.length <= 0)
        {
            throw new IOException("stream must have data");
        }

        this.producer = producer;
        this.source = source;
        store = new ObjectStore(source, suppressNotice);
    }

    public PdfDocument(String producer)
    {
        this(producer, null);
    }

    /**
     * Builds an empty document: a catalog with single-page layout and the current language, an
     * info dictionary, and a page tree added to the new store and referenced from /Pages with
     * generation 0.
     */
    public PdfDocument(String producer, FontCache fontCache)
    {
        newDocument = true;

        info = new PdfDictionary(store);
        catalog = new PdfDictionary(store);
        catalog.put("Type", new PdfName("Catalog"));
        catalog.put("PageLayout", new PdfName("SinglePage"));
        catalog.put("Lang", new PdfString(language));

        this.producer = producer;
        this.fontCache = fontCache;

        store = new ObjectStore(this, catalog, info);
        PdfPageTree pageNode = new PdfPageTree(store);
        store.add(pageNode);
        catalog.put("Pages", new PdfReference(store.getObjectId(pageNode.id.number, 0), store));
    }

    /**
     * A null value changes nothing. Setting /Title also installs viewer preferences with
     * DisplayDocTitle true, replacing any /ViewerPreferences the catalog had.
     */
    public void setInfoEntry(String key, String value)
    {
        if (value != null)
        {
            if (info == null)
            {
                info = new PdfDictionary(store);
                store.add(info);
            }
            info.put(key, new PdfString(value));

            if ("Title".equals(key))
            {
                PdfDictionary vp = new PdfDictionary(store);
                vp.put("DisplayDocTitle", new PdfBoolean(true));
                catalog.put("ViewerPreferences", vp);
            }
        }
    }

    public String getPdfVersion()
    {
        return pdfVersion;
    }

    public void setModDate()
    {
        info.put("ModDate", new PdfString(PdfUtil.formatDate(false)));
    }

    /**
     * A builder may fix the date through a document property, used as the full date string;
     * otherwise the current date formatted by PdfUtil is used.
     */
    public void setCreationDate()
    {
        if (this instanceof PdfDocumentBuilder)
        {
            String pdfDate = getDocumentProperty("melvatro.document.date");
            if (pdfDate != null)
            {
                info.put("CreationDate", new PdfString(pdfDate));
                return;
            }
        }
        info.put("CreationDate", new PdfString(PdfUtil.formatDate(false)));
    }

    /**
     * Prints the store, then every object from number 1 to one below maxObjectNumber, skipping
     * numbers without a reference.
     */
    public void dumpObjects() throws Exception
    {
        System.out.println(this.store.toString());
        for (int i = 1; i < store.maxObjectNumber(); i++)
        {
            PdfReference ref = store.getReference(i);
            if (ref == null)
            {
                continue;
            }

            PdfObject obj = store.resolve(ref);
            System.out.println(ref.id.number + " " + ref.id.generation + " obj");
            System.out.println(obj);
            System.out.println();
        }
    }

    ////////////////////////////// Low level part //////////////////////////////

    private boolean findToken(ByteSource s, String str, int lim, boolean backward)
    {
        // Reads up to lim bytes from the current position, fewer near the limit, as one char per
        // byte, then restores the position. When str occurs, the position moves to the first
        // match, or the last one with backward, and true is returned; otherwise the position stays
        // unchanged. With 10 bytes left and lim 1024, only those 10 are searched.
        int start = s.position;
        int end = s.limit;
        if (start + lim > end)
        {
            lim = end - start;
        }

        String text = "";
        for (int i = 0; i < lim; i++)
        {
            text += (char) s.read();
        }
        s.position = start;

        int index = backward ? text.lastIndexOf(str) : text.indexOf(str);
        if (index == -1)
        {
            return false;
        }
        else
        {
            s.position = start + index;
            return true;
        }
    }

    /**
     * Tries to read linearization data and keeps it only when its declared length equals the
     * source size; any read failure logs a warning and gives null.
     */
    public Linearization getLinearization()
    {
        Linearization linear = null;
        int linSize = source.size();

        if (linSize > 0)
        {
            try
            {
                linear = new Linearization(source, store);
                if (linear.getDeclaredLength() != linSize)
                {
                    linear = null; // it is not a linearization
                }
            }
            catch (Exception e)
            {
                PdfUtil.logWarning("The linearization data is not available or unreadable PDF data is found");
                linear = null;
            }
        }

        return linear;
    }

    /**
     * With linearization, the result is the position just after the first 'endobj' in the first
     * 1024 bytes. Otherwise windows of 1024 bytes are searched backwards from the end for the last
     * 'startxref', and the number after it is parsed; 0 means not found or unreadable.
     */
    public int findStartXref()
    {
        int startxref = 0;
        int lim = 1024;
        int last = source.limit;
        boolean found = false;

        if (linearization != null)
        {
            source.rewind();
            if (findToken(source, "endobj", lim, false))
            {
                startxref = source.position + "endobj".length();
            }
        }
        else
        {
            while (!found && last > 0) // scan backwards from the end of data
            {
                // Each step moves back 1015 bytes, 9 fewer than the window, so consecutive windows
                // overlap by the length of 'startxref' and a token split across their boundary is
                // still found. With a limit of 5000 the windows start at 3985, 2970 and so on, the
                // first one cut to 1015 bytes by findToken.
                last -= lim - "startxref".length();
                if (last < 0)
                {
                    last = 0;
                }
                source.position = last;
                found = findToken(source, "startxref", lim, true);
            }

            if (found)
            {
                // Skips the keyword, then whitespace, then collects characters from '!' up to '9';
                // digits form the offset, and anything else makes parseInt fail and yields 0.
                source.skip(9);
                int ch;
                do
                {
                    ch = source.read();
                }
                while (PdfLexer.isWhitespace(ch));
                String ns = "";
                while (ch > 32 && ch <= '9')
                {
                    ns += (char) ch;
                    ch = source.read();
                }
                try
                {
                    startxref = Integer.parseInt(ns, 10);
                }
                catch (Exception e)
                {
                    startxref = 0;
                }
            }
        }

        return startxref;
    }

    public int getFirstPageNumber() throws PdfParseException
    {
        int ret = 0;
        if (linearization != null)
        {
            ret = linearization.getFirstPageNumber();
        }
        return ret;
    }

    /**
     * Finds '%PDF-' in the first 1024 bytes and reads the token from its start up to whitespace or
     * 12 characters, keeping what follows the five-character prefix: '%PDF-1.7' gives '1.7'.
     * Without a header, pdfVersion keeps its default.
     */
    public void parseHeader()
    {
        source.rewind();
        if (findToken(source, "%PDF-", 1024, false))
        {
            source.mark();
            String pv = "";
            int ch;
            int max = 12;
            while ((ch = source.read()) > 32 && pv.length() < max)
            {
                pv += (char) ch;
            }
            pdfVersion = pv.substring(5);
        }
    }

    public void addNumberObject(int value)
    {
        store.add(new PdfInteger(value));
    }

    public int getObjectCount()
    {
        return store.objectCount;
    }


    ////////////////////////////// Middle level part //////////////////////////////

    public PdfDictionaryBase getInfoDictionary()
    {
        // A referenced /Info is resolved; a missing or direct /Info yields a new empty dictionary.
        // A value that does not resolve to a dictionary logs a warning and gives null.
        try
        {
            PdfObject obj = store.trailer.get("Info");
            if (obj != null && obj.getType() == 2) // reference
            {
                try
                {
                    obj = store.resolve(obj);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                obj = new PdfDictionary(store);
            }

            if (!(obj instanceof PdfDictionaryBase))
            {
                PdfUtil.logWarning("The document information dictionary corrupted.");
                return null;
            }

            return (PdfDictionaryBase) obj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PdfUtil.logWarning("The document information dictionary is invalid.");
            return null;
        }
    }

    /**
     * Resolves the trailer's /Root; a missing entry or any failure logs and returns null, so
     * callers that use the result need a parsed document.
     */
    public PdfDictionaryBase getRootDictionary()
    {
        try
        {
            PdfBaseObject catref = store.trailer.get("Root");
            if (catref == null)
            {
                throw new PdfParseException("Cannot read root object");
            }
            return (PdfDictionaryBase) store
                    .resolve((PdfObject) catref);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PdfUtil.logWarning("The document root is invalid.");
            return null;
        }
    }

    /**
     * The first successful read is cached in metadata and returned from then on; a missing
     * /Metadata returns null without caching. Bytes are decoded with the platform default charset.
     */
    public String getMetadata()
    {
        if (metadata != null) // returns last parsed metadata
        {
            return metadata;
        }

        try
        {
            PdfReference md = (PdfReference) getRootDictionary().get("Metadata");
            if (md == null)
            {
                return null;
            }
            PdfStream mdStream = (PdfStream) store
                    .resolve(md);
            if (mdStream == null)
            {
                return null;
            }

            byte[] src = mdStream.stream.toByteArray();
            return metadata = new String(src);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get document metadata");
        }
        return null;
    }

    /**
     * Returns the cached encrypt dictionary when set; otherwise resolves the trailer's /Encrypt,
     * given by reference or directly, without caching it.
     */
    public PdfDictionaryBase getEncryptDictionary()
    {
        if (encrypt != null)
        {
            return encrypt;
        }

        try
        {
            PdfBaseObject eref = store.trailer.get("Encrypt");
            if (eref == null)
            {
                return null;
            }
            if (eref instanceof PdfReference)
            {
                return (PdfDictionaryBase) store.resolve((PdfReference) eref);
            }
            else if (eref instanceof PdfDictionaryBase)
            {
                return (PdfDictionaryBase) eref;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get document encrypt");
        }
        return null;
    }

    /**
     * Reads from the font cache's configuration properties; null when any link of that chain is
     * missing.
     */
    public String getDocumentProperty(String key)
    {
        if (fontCache == null || fontCache.config == null || fontCache.config.properties == null)
        {
            return null;
        }

        return fontCache.config.properties.getProperty(key);
    }

    /**
     * Uses the first string of the trailer's /ID array, or /ID itself when not an array, as raw
     * bytes. Without one, an id text comes from a system property, then a document property of the
     * same name, and otherwise from free memory, a fixed digit string and the current time; the
     * result is the 16-byte MD5 of that text. Without MD5 support null is returned.
     */
    public byte[] getDocumentId()
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (Exception ignored)
        {
            return null;
        }

        PdfBaseObject fileID = store.trailer == null ? null : store.trailer.get("ID");
        byte[] did;
        if (fileID != null)
        {
            PdfString id = fileID.getType() == 9
                    ? (PdfString) ((PdfArray) fileID).get(0) : (PdfString) fileID;
            did = id.getBytes();
        }
        else
        {
            String ID = null;
            try
            {
                ID = System.getProperty("melvatro.document.id");
            }
            catch (Throwable ignore)
            {
            }
            if (ID == null || ID.length() == 0)
            {
                ID = getDocumentProperty("melvatro.document.id");
            }
            if (ID == null || ID.length() == 0)
            {
                long timeS = System.currentTimeMillis();
                long freeBytes = Runtime.getRuntime().freeMemory();

                String stamp = "" + freeBytes + "320202";
                stamp += timeS;
                ID = stamp;
            }

            did = md.digest(ID.getBytes());
        }

        return did;
    }

    /**
     * Indices outside 0 to count-1 give null; the first call builds the page list.
     */
    public PdfPage getPage(int idx)
    {
        if (idx < 0)
        {
            return null;
        }

        if (idx >= getPageCount())
        {
            return null;
        }

        return (PdfPage) pages.get(idx);
    }

    public String getPageText(int idx) throws PdfParseException
    {
        PdfPage p = getPage(idx);
        if (p == null)
        {
            return null;
        }

        return p.getContentText();
    }

    /**
     * Builds the page list once from the root's /Kids: direct /Page kids are added in order and
     * /Pages kids are expanded through collectPages; later calls return the cached size. A missing
     * /Pages, tree or /Kids returns 0 with the list empty, and a failure midway logs and returns 0
     * while keeping the pages found so far for later calls.
     */
    public int getPageCount()
    {
        if (pages == null)
        {
            pages = new ArrayList();

            try
            {
                PdfDictionaryBase docRoot = getRootDictionary();
                PdfReference pc = (PdfReference) docRoot.get("Pages");
                if (pc == null)
                {
                    return 0;
                }

                PdfDictionaryBase mp = (PdfDictionaryBase) store.resolve(pc);
                if (mp == null)
                {
                    return 0;
                }

                PdfArray kids = (PdfArray) store.resolve(mp.get("Kids"));
                if (kids == null)
                {
                    return 0;
                }

                for (int i = 0; i < kids.size(); i++)
                {
                    PdfReference ref = (PdfReference) kids.get(i);
                    PdfDictionaryBase po = (PdfDictionaryBase) store.resolve(ref);
                    PdfBaseObject type = po.get("Type");
                    if (type != null && "/Page".equals(type.toString()))
                    {
                        pages.add(po);
                    }
                    if (type != null && "/Pages".equals(type.toString()))
                    {
                        pages.addAll(po.collectPages());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                PdfUtil.logWarning("Cannot index PDF document pages");
                return 0;
            }
        }

        return pages.size();
    }

    /**
     * Calls finish on every page, building the page list first when needed.
     */
    public void finishAllPages()
    {
        if (pages == null)
        {
            getPageCount();
        }

        for (int i = 0; i < pages.size(); i++)
        {
            ((PdfPage) pages.get(i)).finish();
        }
    }

    /**
     * Reads both streams fully, parses the second with startN set to the first's object count, and
     * writes the first with the second merged in with prepend true, so the first document's
     * objects come first in the file. target is closed afterwards; the inputs are not.
     */
    public static void mergeDocuments(InputStream source1, InputStream source2, OutputStream target, String producer)
            throws Exception
    {
        byte[] src1 = PdfUtil.readAll(source1);
        byte[] src2 = PdfUtil.readAll(source2);

        PdfDocument doc1 = new PdfDocument(src1, null, producer);
        doc1.prepareDocument(false);

        PdfDocument doc2 = new PdfDocument(src2, null, producer);
        doc2.parseDocument(doc1.getObjectCount(), false);

        doc1.writeDocument(target, doc2, true, null, -1);
        target.close();
    }


    /**
     * Returns true when key was recorded before; otherwise records it and returns false.
     */
    public boolean markVisited(String key)
    {
        if (visitedKeys.contains(key))
        {
            return true;
        }
        visitedKeys.add(key);
        return false;
    }

    public PdfBaseObject countKidPages(PdfDictionary parent, int count)
    {
        try
        {
            PdfArray ka = (PdfArray) parent.get("Kids");
            if (ka == null)
            {
                return null;
            }

            int cnt = 0;
            for (int i = 0; i < ka.size(); i++)
            {
                PdfReference ref = (PdfReference) ka.get(i);
                PdfDictionaryBase po = (PdfDictionaryBase) store.resolve(ref);
                if ("Page".equals(((PdfName) po.get("Type")).getName()))
                {
                    cnt++;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PdfUtil.logWarning("Cannot get number of pages of merged document");
        }
        return null;
    }

    private PdfReference.Span removeOutlineItems(PdfDictionaryBase item, List dests, PdfReference pageToRemove)
            throws PdfParseException
    {
        Set<Object> visited = new HashSet<Object>();
        visited.add(outlineKey(item));
        return removeOutlineItems(item, dests, pageToRemove, visited);
    }

    /**
     * Walks the sibling chain from item, dropping each item whose /Dest is an explicit destination
     * array for pageToRemove or one of the collected names, and recursing into the children of
     * kept items. Returns references to the first and last kept items, or null when the chain
     * becomes empty. For A, B, C where B targets the page, A and C are linked to each other and
     * the span runs from A to C.
     */
    private PdfReference.Span removeOutlineItems(PdfDictionaryBase item, List dests, PdfReference pageToRemove,
            Set<Object> visited) throws PdfParseException
    {
        PdfDictionaryBase current = item;
        PdfDictionaryBase last;

        do
        {
            PdfObject rnext = store.resolve(current.get("Next"));
            if (!(rnext instanceof PdfDictionaryBase))
            {
                rnext = null;
            }
            PdfDictionaryBase next = (PdfDictionaryBase) rnext;

            PdfBaseObject dest = current.get("Dest");
            // An outline item is dropped when its explicit destination points at the page being
            // removed, or when it uses a named destination collected for that page. An item
            // without /Dest (one with an action) stays.
            if (dest != null && (dest.getType() == 9 && pageToRemove.equals(((PdfArray) dest).get(0))
                    || (dests != null && dests.contains(dest)))
            )
            {
                // Unlinking depends on the neighbours: with both, they are joined; with only a
                // successor, it becomes the new head; with only a predecessor, it becomes the new
                // tail and the walk stops; with neither, the chain is empty.
                PdfObject rprev = store.resolve(current.get("Prev"));
                if (rprev == null && next == null)
                {
                    return null;
                }
                if (rprev instanceof PdfDictionaryBase || rprev == null)
                {
                    PdfDictionaryBase prev = (PdfDictionaryBase) rprev;
                    if (next != null && prev != null)
                    {
                        next.put("Prev", current.get("Prev"));
                        prev.put("Next", current.get("Next"));
                    }
                    else if (next != null && prev == null)
                    {
                        next.remove("Prev");
                        item = next;
                    }
                    else if (next == null && prev != null)
                    {
                        prev.remove("Next");
                        last = prev;
                        break;
                    }
                }
            }
            else
            {
                PdfObject rfirst = store.resolve(current.get("First"));
                if (rfirst instanceof PdfDictionaryBase)
                {
                    PdfDictionaryBase first = (PdfDictionaryBase) rfirst;
                    if (first != null && visited.add(outlineKey(first)))
                    {
                        // A child chain that empties loses /First and /Last; otherwise they point
                        // at the kept span.
                        PdfReference.Span subList = removeOutlineItems(first, dests, pageToRemove, visited);
                        if (subList == null)
                        {
                            current.remove("First");
                            current.remove("Last");
                        }
                        else
                        {
                            current.put("First", subList.first);
                            current.put("Last", subList.last);
                        }
                    }
                }
            }
            last = current;
            current = next;
        }
        while (current != null && visited.add(outlineKey(current)));

        // Both ends must be indirect objects, since the span is built from their ids.
        return new PdfReference.Span(new PdfReference(store.getObjectId(item.id.number, item.id.generation), store),
                new PdfReference(store.getObjectId(last.id.number, last.id.generation), store));
    }

    /**
     * Finds the names in the /Dests name tree whose destination dictionary targets page, removing
     * those pairs from the tree as it goes. Only the tree's /Kids are searched, so a tree holding
     * /Names at its root gives an empty list.
     */
    private ArrayList collectDestinations(PdfReference page) throws PdfParseException
    {
        ArrayList destNames = new ArrayList();

        PdfDictionaryBase root = getRootDictionary();
        PdfBaseObject names = root.get("Names");

        if (names == null)
        {
            return destNames;
        }

        if (names.getType() == 2)
        {
            names = store.resolve((PdfObject) names);
        }

        PdfBaseObject dests = ((PdfDictionaryBase) names).get("Dests");
        if (dests == null)
        {
            return destNames;
        }

        if (dests.getType() == 2)
        {
            dests = store.resolve((PdfObject) dests);
        }

        PdfBaseObject kids = ((PdfDictionaryBase) dests).get("Kids");
        if (kids == null)
        {
            return destNames;
        }

        if (kids.getType() == 2)
        {
            kids = store.resolve((PdfObject) kids);
        }

        collectDestinationsInto(page, destNames, (PdfArray) kids);

        return destNames;
    }

    private void collectDestinationsInto(PdfReference page, ArrayList destNames, PdfArray kids) throws PdfParseException
    {
        for (int i = 0; i < kids.size(); i++)
        {
            PdfReference ref = (PdfReference) kids.get(i);
            PdfDictionaryBase kid = (PdfDictionaryBase) store.resolve(ref);
            PdfArray names = (PdfArray) kid.get("Names");

            if (names != null)
            {
                // Names are (name, reference) pairs, walked from the end two at a time so removals
                // leave earlier indices valid: with four entries the pairs read are 2 and 3, then
                // 0 and 1. A destination matches when it resolves to a dictionary whose /D array
                // starts with page.
                for (int j = names.size() - 1; j >= 0; j--)
                {
                    PdfReference dest = (PdfReference) names.get(j--);
                    PdfString name = (PdfString) names.get(j);
                    PdfObject dObj = store.resolve(dest);
                    if (dObj instanceof PdfDictionaryBase
                            && ((PdfReference) ((PdfArray) ((PdfDictionaryBase) dObj).get("D")).get(0)).equals(page))
                    {
                        destNames.add(name);
                        names.remove(j + 1);
                        names.remove(j);
                    }
                    if (dObj instanceof PdfArray)
                    {
                    }
                }
            }

            PdfArray linkKids = (PdfArray) kid.get("Kids");
            if (linkKids != null)
            {
                collectDestinationsInto(page, destNames, linkKids);
            }
        }
    }

    /**
     * Removes the page at 1-based position pageNum and returns the new page count; for a
     * single-page document or a position out of range, the count is returned unchanged. The page
     * leaves its parent's /Kids, gets a /Deleted marker, outline items and link annotations aimed
     * at it are removed, and /Count is lowered along the parent chain and then set on the root
     * page node.
     */
    public int getPageNumberOf(int pageNum) throws PdfParseException
    {
        int pageCount = getPageCount();
        if (pageCount == 1 || pageNum <= 0 || pageNum > pageCount)
        {
            return pageCount;
        }

        PdfDictionaryBase docRoot = getRootDictionary();
        PdfDictionaryBase oldOutlines = docRoot.getDictionary(this, "Outlines");

        // The page leaves the cached list first, so the final getPageCount already returns the
        // reduced count.
        PdfPage page = (PdfPage) pages.get(pageNum - 1);
        pages.remove(pageNum - 1);
        PdfReference pr = new PdfReference(store.getObjectId(page.id.number, page.id.generation), store);

        PdfReference rparent = (PdfReference) page.get("Parent");
        PdfDictionaryBase parent = (PdfDictionaryBase) store.resolve(rparent);

        boolean removed = false;
        List dests = null;

        PdfArray kids = (PdfArray) parent.get("Kids");
        for (int i = 0; i < kids.size(); i++)
        {
            PdfReference kid = (PdfReference) kids.get(i);
            if (kid.equals(pr))
            {
                kids.remove(i);
                page.put("Deleted", new PdfString("Lena"));
                removed = true;

                // Outline items and named destinations are handled only when the document has an
                // outline; otherwise dests stays null and only explicit link destinations are
                // matched below.
                if (oldOutlines != null)
                {
                    dests = collectDestinations(pr);

                    PdfReference rfirst = (PdfReference) oldOutlines.get("First");
                    PdfDictionaryBase first = (PdfDictionaryBase) store.resolve(rfirst);
                    if (first != null)
                    {
                        PdfReference.Span res = removeOutlineItems(first, dests, pr);
                        if (res == null)
                        {
                            oldOutlines.remove("First");
                            oldOutlines.remove("Last");
                        }
                        else
                        {
                            oldOutlines.put("First", res.first);
                            oldOutlines.put("Last", res.last);
                        }
                    }
                }

                break;
            }
        }

        if (removed)
        {
            // Each ancestor with a /Count loses one, climbing /Parent until a node lacks /Count or
            // has no parent.
            do
            {
                PdfInteger pc = (PdfInteger) parent.get("Count");
                if (pc == null)
                {
                    break;
                }
                parent.put("Count",
                        new PdfInteger(pc.value - 1));

                rparent = (PdfReference) parent.get("Parent");
                parent = (PdfDictionaryBase) store.resolve(rparent);
            }
            while (parent != null);
        }

        // Link annotations on the remaining pages are scanned from the end so removals keep
        // unvisited indices. One is removed when its action's /D is an explicit destination to the
        // removed page, or when /D is one of the names collected for it.
        for (PdfPage pcur : (List<PdfPage>) pages)
        {
            PdfArray annoList = (PdfArray) store.resolve(pcur.get("Annots"));
            if (annoList == null)
            {
                continue;
            }

            for (int i = annoList.size() - 1; i >= 0; i--)
            {
                PdfReference rannoDic = (PdfReference) annoList.get(i);
                PdfDictionaryBase annot = (PdfDictionaryBase) store.resolve(rannoDic);
                if (annot == null)
                {
                    continue;
                }
                PdfName subType = (PdfName) annot.get("Subtype");
                if (subType == null || !"/Link".equals(subType.toString()))
                {
                    continue;
                }

                PdfDictionaryBase action = (PdfDictionaryBase) store.resolve(annot.get("A"));
                if (action == null)
                {
                    continue;
                }

                PdfBaseObject dest = action.get("D");
                if (dest == null)
                {
                    continue;
                }

                // An explicit destination, by reference or direct, is resolved to its array.
                if (dest.getType() == 2 || dest.getType() == 9)
                {
                    PdfObject target = store.resolve((PdfObject) dest);

                    if (target instanceof PdfArray)
                    {
                        PdfArray darr = (PdfArray) target;
                        if (darr != null)
                        {
                            target = darr.get(0);
                            if (target instanceof PdfReference)
                            {
                                PdfReference tg = (PdfReference) darr.get(0);
                                if (pr.equals(tg))
                                {
                                    annoList.remove(i);
                                }
                            }
                        }
                    }

                    if (target instanceof PdfDictionaryBase)
                    {
                    }
                    continue;
                } // ref

                if (dests != null && dests.contains(dest))
                {
                    annoList.remove(i);
                }
            }
        }

        PdfReference rpage = (PdfReference) docRoot.get("Pages");
        if (rpage != null)
        {
            PdfDictionaryBase proot = (PdfDictionaryBase) store.resolve(rpage);
            int numPages = getPageCount();
            proot.put("Count", new PdfInteger(numPages));
            return numPages;
        }
        else
        {
            return getPageCount();
        }
    }

    /**
     * Passes set and map to registerSharedObjects on every page of this document, building the
     * page list first when needed.
     */
    private void registerSharedObjects(HashSet set, HashMap map) throws PdfParseException
    {
        int count = getPageCount();
        for (int i = 0; i < count; i++)
        {
            getPage(i).registerSharedObjects(set, map);
        }
    }

    /**
     * Gathers the resource references of every page and template into one set, so each reference
     * appears once.
     */
    private HashSet collectResourceObjects()
    {
        ArrayList list = new ArrayList();
        int count = getPageCount();
        for (int i = 0; i < count; i++)
        {
            list.addAll(getPage(i).getResourceReferences());
        }
        if (templates != null)
        {
            for (PdfTemplate template : templates.values())
            {
                list.addAll(template.getResourceReferences());
            }
        }
        return new HashSet(list);
    }

    /**
     * Joins the source's outline and /Dests name tree into this document's catalog. The return
     * value stays renameD unless both documents have /Dests, in which case it is false.
     */
    private boolean mergeOutlines(PdfDocument source, boolean prepend, String targetSfx, String sourceSfx, boolean renameD)
            throws PdfParseException
    {
        PdfDictionaryBase tRoot = getRootDictionary();
        PdfDictionaryBase sRoot = source.getRootDictionary();

        PdfDictionaryBase sOutlines = sRoot.getDictionary(source, "Outlines");
        if (sOutlines != null)
        {
            PdfDictionaryBase tOutlines = tRoot.getDictionary(this, "Outlines");

            if (tOutlines != null)
            {
                PdfDocument dtarget = this;

                // With prepend, the source's top-level items are appended after this document's
                // last item; otherwise they are placed before its first item. Both paths hand the
                // source chain to adoptChildren with this document's /Outlines reference.
                if (prepend)
                {
                    PdfReference rli = (PdfReference) tOutlines.get("Last");
                    PdfDictionaryBase li = (PdfDictionaryBase) dtarget.store.resolve(rli);

                    PdfReference rfi = (PdfReference) sOutlines.get("First");
                    PdfDictionaryBase fi = (PdfDictionaryBase) source.store.resolve(rfi);

                    li.put("Next", rfi);
                    fi.put("Prev", rli);

                    PdfReference rc = (PdfReference) sOutlines.get("Last");
                    tOutlines.adoptChildren(fi,
                            (PdfReference) tRoot.get("Outlines"), source);
                    tOutlines.put("Last", rc);
                }
                else
                {
                    PdfReference rfi = (PdfReference) sOutlines.get("First");
                    PdfDictionaryBase fi = (PdfDictionaryBase) source.store.resolve(rfi);
                    PdfReference rli = (PdfReference) sOutlines.get("Last");
                    PdfDictionaryBase li = (PdfDictionaryBase) source.store.resolve(rli);

                    PdfReference rc = (PdfReference) tOutlines.get("First");
                    PdfDictionaryBase c = (PdfDictionaryBase) dtarget.store.resolve(rc);

                    tOutlines.adoptChildren(fi,
                            (PdfReference) tRoot.get("Outlines"), source);
                    li.put("Next", rc);
                    c.put("Prev", rli);
                    tOutlines.put("First", rfi);
                }

                // Top-level /Count values are added when both exist, for example 4 and 3 giving 7;
                // the source root then loses /Outlines.
                PdfInteger tCount = (PdfInteger) tOutlines.get("Count");
                PdfInteger sCount = (PdfInteger) sOutlines.get("Count");
                if (tCount != null && sCount != null)
                {
                    tCount.value += sCount.value;
                }

                sRoot.remove("Outlines");
            }
            else
            {
                // Without target outlines, the target takes the source's /Outlines reference as it
                // is.
                tRoot.put("Outlines", (PdfReference) sRoot.get("Outlines"));
            }
        }

        PdfDictionaryBase sNames = sRoot.getDictionary(source, "Names");
        if (sNames != null)
        {
            PdfDictionaryBase tNames = tRoot.getDictionary(this, "Names");
            if (tNames != null)
            {
                PdfDictionaryBase tDests = tNames.getDictionary(this, "Dests");
                PdfDictionaryBase sDests = sNames.getDictionary(source, "Dests");

                if (tDests != null && sDests != null)
                {

                    PdfArray tKids = (PdfArray) tDests.get("Kids");
                    PdfArray sKids = (PdfArray) sDests.get("Kids");
                    PdfArray tNamesA = (PdfArray) tDests.get("Names");
                    PdfArray sNamesA = (PdfArray) sDests.get("Names");

                    // Each side's /Kids tree is flattened into a /Names array by collectNames with
                    // that side's suffix; when no /Names array exists, a new one is created and
                    // /Kids is removed.
                    if (tKids != null)
                    {
                        if (tNamesA == null)
                        {
                            tNamesA = new PdfArray(store);
                            tDests.put("Names", tNamesA);
                            tDests.remove("Kids");
                        }
                        tKids.collectNames(this, tNamesA, targetSfx);
                    }

                    if (sKids != null)
                    {
                        if (sNamesA == null)
                        {
                            sNamesA = new PdfArray(store);
                            sDests.put("Names", sNamesA);
                            sDests.remove("Kids");
                        }

                        sKids.collectNames(source, sNamesA, sourceSfx);
                    }

                    // With renameD false, the writers run fixDestinations on string destinations,
                    // prefixing the source's with the stamp.
                    renameD = false;

                    // append the source name/destination pairs to the target names
                    for (int s = 0; s < sNamesA.size(); s += 2)
                    {
                        // Pairs are copied two at a time, so the source array needs an even number
                        // of entries.
                        tNamesA.add(sNamesA.get(s));
                        tNamesA.add((PdfReference) sNamesA.get(s + 1));
                    }
                }
            }
            else
            {
                // Without target names, the target takes the source's /Names entry as it is.
                tRoot.put("Names", sRoot.get("Names"));
            }
        }
        return renameD;
    }

    /**
     * Gives each used id that has no new number yet the next number, with generation 0, in the
     * store's iteration order, and returns the next free number: from 1 with three such ids, they
     * get 1, 2 and 3, and 4 is returned. With filterCatInf, catalog and info references are first
     * mapped through refs; without it, the catalog, info, any /Catalog dictionary and objects that
     * cannot be loaded get no number.
     */
    private int assignObjectNumbers(int nextNumber, HashMap refs, boolean filterCatInf) throws IOException
    {

        if (filterCatInf)
        {
            try
            {
                catalog.mapReferences(refs);
                info.mapReferences(refs);
            }
            catch (PdfParseException e)
            {
                // A mapping failure is reported as an unrecoverable structure error.
                throw new PdfParseException("PDF parsing error: unrecoverable corrupt PDF file structure");
            }
        }

        Iterator it = store.objects.values().iterator();
        while (it.hasNext())
        {
            PdfObjectId id = (PdfObjectId) it.next();

            if (!id.used || id.newNumber > 0)
            {
                continue;
            }
            if (!filterCatInf)
            {
                if (id != catalog.id && id != info.id)
                {
                    PdfObject cont = store.getObject(id, false);
                    if (cont == null)
                    {
                        continue;
                    }
                    if (cont.getType() == 10)
                    {
                        PdfBaseObject type = ((PdfDictionary) cont).get("Type");
                        if (type != null && "/Catalog".equals(type.toString()))
                        {
                            continue;
                        }
                    }
                }
                else
                {
                    continue;
                }
            }

            id.renumber(nextNumber++, 0);
        }

        return nextNumber;
    }

    /**
     * Works only when renameD is false and obj is a dictionary: a string /Dest gets sfx in front,
     * and for a /Link annotation whose /A is a direct dictionary, a string /D does too. With sfx
     * 1234567890623-, a /Dest of (intro) becomes (1234567890623-intro).
     */
    private void fixDestinations(String sfx, PdfBaseObject obj, boolean renameD)
    {
        if (renameD || !(obj instanceof PdfDictionaryBase))
        {
            return;
        }

        PdfDictionaryBase dic = (PdfDictionaryBase) obj;

        PdfBaseObject dest = dic.get("Dest");
        if (dest instanceof PdfString)
        {
            dic.put("Dest", new PdfString(sfx + ((PdfString) dest).getText()));
        }

        PdfName subType = (PdfName) dic.get("Subtype");
        if (subType == null || !"Link".equals(subType.getName()))
        {
            return;
        }

        PdfBaseObject action = dic.get("A");
        if (!(action instanceof PdfDictionaryBase))
        {
            return;
        }

        PdfBaseObject dObj = ((PdfDictionaryBase) action).get("D");
        if (dObj instanceof PdfString)
        {
            PdfString dOld = (PdfString) dObj;
            PdfString dNew = new PdfString(sfx + dOld.getText());
            ((PdfDictionaryBase) action).put("D", dNew);
        }
    }

    /**
     * Scales every page by fa: /MediaBox width and height are multiplied and truncated, and a new
     * stream at the front of /Contents applies the same factor with 'cm'. Background and watermark
     * sizes are divided by fa, so after the cm they match the new page. For width 612 and fa 0.5,
     * /MediaBox gets 306, and the 612-wide background rectangle is scaled to 306.
     */
    public void scalePages(double fa, Color bgColor, boolean watermark)
    {
        int count = getPageCount();
        for (int i = 0; i < count; i++)
        {
            PdfDictionaryBase page = getPage(i);
            if (page == null)
            {
                continue;
            }

            // /MediaBox must be a direct array whose third and fourth entries are integers or
            // reals; type 7 marks an integer.
            PdfArray mediaBox = (PdfArray) page.get("MediaBox");

            PdfBaseObject width = mediaBox.get(2);
            float widthf;
            if (width.getType() == 7) // integer
            {
                widthf = ((PdfInteger) width).value;
            }
            else
            {
                widthf = ((PdfReal) width).value;
            }
            widthf *= fa;
            mediaBox.set(2, new PdfInteger((int) widthf));

            PdfBaseObject height = mediaBox.get(3);
            float heightf;
            if (height.getType() == 7)
            {
                heightf = ((PdfInteger) height).value;
            }
            else
            {
                heightf = ((PdfReal) height).value;
            }
            heightf *= fa;
            mediaBox.set(3, new PdfInteger((int) heightf));

            String bgnd = "";
            String ddtext = "";

            if (bgColor != null)
            {
                // Colour channels become fractions from 0 to 1, so 255 gives 1 and 0 gives 0.
                bgnd = RegExpUtil.formatFloat((float) bgColor.getRed() / 255) + " "
                        + RegExpUtil.formatFloat((float) bgColor.getGreen() / 255) + " "
                        + RegExpUtil.formatFloat((float) bgColor.getBlue() / 255) + " rg\n";

                bgnd += "0 0 " + RegExpUtil.formatDouble(widthf / fa) + " " + RegExpUtil.formatDouble(heightf / fa) + " re f\n";
                // The fill colour is reset to black, the default, after the background is painted.
                bgnd += "0 0 0 rg\n"; // default fill color
            }

            // The watermark is a grey Courier text line in its own q/Q block, raised 5 units by
            // cm; its offset and size are divided by fa so they come out at 5 and 12 units on the
            // scaled page.
            if (watermark)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("q" + '\n' + '\t');
                sb.append("0.7 0.7 0.7 RG" + '\n');
                sb.append("0.7 0.7 0.7 rg" + '\n');
                sb.append("1 0 0 1 0 ").append(5).append(" cm" + '\n' + '\t');
                sb.append("BT" + '\n' + '\t');
                sb.append(5.0 / fa).append(" ").append(5.0 / fa).append(" Td" + '\n' + '\t');
                sb.append("/").append("Courier").append(" ").append(12 / fa).append(" Tf" + '\n' + '\t');
                sb.append(evaluationText).append("Tj" + '\n' + '\t');
                sb.append("ET" + '\n');
                sb.append("Q" + '\n');

                ddtext = sb.toString();
            }

            PdfBaseObject oldCon = page.get("Contents");
            // The cm is not enclosed in q/Q, so the scale stays in force for the original content
            // streams that follow.
            byte[] contBT = (fa + " 0 0 " + fa + " 0 0 cm\n" + bgnd + ddtext).getBytes();

            PdfDictionary streamDic = new PdfDictionary(store);
            streamDic.set("Length", new PdfInteger(contBT.length));
            PdfStream cnt = new PdfStream(streamDic, new ByteSource(contBT));
            int chNum = store.add(cnt);

            PdfArray arr;
            // A single content reference or stream is wrapped in a new array; an existing direct
            // array receives the new stream at index 0.
            if (oldCon.getType() == 9) // array
            {
                arr = (PdfArray) oldCon;
            }
            else
            {
                arr = new PdfArray(store);
                arr.add(oldCon);
                page.put("Contents", arr);
            }

            arr.insert(0, new PdfReference(store.getObjectId(chNum, 0), store));
        }
    }

    /**
     * Returns /P of the encrypt dictionary, or -1 when there is none; encrypt is set only by a
     * successful parse.
     */
    public int getPermissions()
    {
        if (encrypt != null)
        {
            PdfInteger eP = (PdfInteger) encrypt.get("P");
            if (eP != null)
            {
                return eP.value;
            }
        }
        return -1;
    }

    /**
     * Returns an info entry's text; the entry must be a string.
     */
    public String getInfoValue(String param)
    {
        return info.containsKey(param) ? ((PdfString) info.get(param)).getText() : null;
    }

    // calibrated default color spaces and the pattern color space
    public PdfDictionary createColorSpaces(ObjectStore objectStore)
    {
        PdfDictionary colorSpaces = new PdfDictionary(objectStore);
        // When encryptA or encryptB is set, DefaultRGB and DefaultGray become calibrated spaces
        // built from the white point, matrix and gamma below, and the gray space shares the white
        // point array. PCSp, a pattern space over DeviceRGB, is added in every case.
        if (encryptA | encryptB)
        {
            PdfArray whitePoint = new PdfArray(objectStore);
            whitePoint.add(new PdfReal(0.9505F));
            whitePoint.add(new PdfReal(1.0F));
            whitePoint.add(new PdfReal(1.089F));

            PdfArray matrix = new PdfArray(objectStore);
            matrix.add(new PdfReal(0.4124F));
            matrix.add(new PdfReal(0.2126F));
            matrix.add(new PdfReal(0.0193F));
            matrix.add(new PdfReal(0.3576F));
            matrix.add(new PdfReal(0.7152F));
            matrix.add(new PdfReal(0.1192F));
            matrix.add(new PdfReal(0.1805F));
            matrix.add(new PdfReal(0.0722F));
            matrix.add(new PdfReal(0.9505F));

            PdfArray gamma = new PdfArray(objectStore);
            gamma.add(new PdfReal(2.2F));
            gamma.add(new PdfReal(2.2F));
            gamma.add(new PdfReal(2.2F));

            PdfArray calRgb = new PdfArray(objectStore);
            colorSpaces.set("DefaultRGB", calRgb);
            calRgb.add(new PdfName("CalRGB"));
            PdfDictionary rgbParams = new PdfDictionary(objectStore);
            rgbParams.set("Matrix", matrix);
            rgbParams.set("Gamma", gamma);
            rgbParams.set("WhitePoint", whitePoint);
            calRgb.add(rgbParams);

            PdfArray calGray = new PdfArray(objectStore);
            PdfDictionary grayParams = new PdfDictionary(objectStore);
            grayParams.set("WhitePoint", whitePoint);
            calGray.add(new PdfName("CalGray"));
            calGray.add(grayParams);
            colorSpaces.set("DefaultGray", calGray);
        }

        PdfArray pattern = new PdfArray(objectStore);
        colorSpaces.set("PCSp", pattern);
        pattern.add(new PdfName("Pattern"));
        pattern.add(new PdfName("DeviceRGB"));
        return colorSpaces;
    }

}
