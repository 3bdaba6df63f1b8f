/*
 * Reuses the page drawing code to fill the appearance of a Watermark annotation. Drawing output
 * goes into contentStream, a Form stream whose BBox and annotation Rect cover the page, swapped
 * when rotated. Watermarks can be chained with linkTo so that each text and content append is
 * repeated on the next one. finish adds the content stream as an object and points the
 * appearance's N entry at it; write does nothing until then.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfElement;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.util.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class WatermarkAnnotation extends PdfPage {

  public PdfDictionary appearance;
  private PdfDictionary ownerDict;
  public PdfArray annotations;
  private float originX;
  private float originY;
  private float rotation;
  private float watermarkScale;

  private WatermarkAnnotation previousWatermark;
  private WatermarkAnnotation nextWatermark;

  public boolean committed;

  /**
   * F gets 0x0004 when printable and 0x0020 when not visible, so a printable, visible watermark
   * has F 4, and a hidden one that does not print has 32.
   */
  public WatermarkAnnotation(PdfWriter writer, PageSize pageSize, float scaleBase, boolean useRotation, float x, float y, float angle,
                             float watermarkScale, boolean printable, boolean visible, PdfDocument doc
  ) {
    super(writer);

    int annotVisibility = 0;
    if (printable) {
      annotVisibility = annotVisibility | 0x0004;
    }
    if (!visible) {
      annotVisibility = annotVisibility | 0x0020;
    }

    pageWidth = pageSize.width;
    pageHeight = pageSize.height;
    this.watermarkScale = watermarkScale;

    rotated = useRotation;
    this.scale = scaleBase;
    document = doc;
    originX = x;
    originY = y;
    rotation = angle;

    putEntry("Type", new PdfName("Annot"));
    putEntry("Subtype", new PdfName("Watermark"));
    putEntry("F", new PdfInteger(annotVisibility));

    appearance = new PdfDictionary(writer);
    putEntry("AP", appearance);
    contentStream = new PdfStream(writer);

    contentStream.putEntry("Subtype", new PdfName("Form"));

    float width = pageWidth;
    float height = pageHeight;
    // The page is drawn turned. Width and height swap, and the matrix 0 -1 1 0 0 pageWidth maps
    // (x, y) to (y, pageWidth - x), so with pageWidth 595 the origin moves to (0, 595).
    if (useRotation) {
      width = pageHeight;
      height = pageWidth;
      StringBuilder buf = new StringBuilder();
      buf.append("0 -1 1 0 ").append(0).append(" ").append(pageWidth).append(" cm\n");
      appendContent(buf.toString());
    }

    PdfArray box = new PdfArray(writer);
    box.add(new PdfReal(0.0F));
    box.add(new PdfReal(0.0F));
    box.add(new PdfReal(width));
    box.add(new PdfReal(height));
    contentStream.put("BBox", box);

    PdfArray rect = new PdfArray(writer);
    rect.add(new PdfReal(0.0F));
    rect.add(new PdfReal(0.0F));
    rect.add(new PdfReal(width));
    rect.add(new PdfReal(height));
    putEntry("Rect", rect);

    // getResources is overridden to read the content stream, so ProcSet lands in the form's own
    // resources.
    PdfDictionary resources = getResources();
    procSet = new PdfArray(writer);
    resources.putEntry("ProcSet", procSet);
    procSet.add(new PdfName("PDF"));
    procSet.add(new PdfName("Text"));
    procSet.add(new PdfName("ImageB"));
    procSet.add(new PdfName("ImageC"));
    procSet.add(new PdfName("ImageI"));
  }

  /**
   * Shares the template's entries map itself, not a copy, so changes through either object show in
   * both. appearance and contentStream stay unset.
   */
  public WatermarkAnnotation(PdfDictionary template) {
    super(template.writer);
    entries = template.entries;
  }

  /**
   * The entries map is copied shallowly, while appearance, contentStream and document are the same
   * objects as in prevWatermark, so content appended to either lands in one shared stream.
   */
  public WatermarkAnnotation(WatermarkAnnotation prevWatermark) {
    super(prevWatermark.writer);
    entries = new HashMap<>(prevWatermark.entries);
    appearance = prevWatermark.appearance;
    contentStream = prevWatermark.contentStream;
    document = prevWatermark.document;
  }

  /**
   * Sets committed, which write checks, and registers the content stream so the appearance's N
   * entry can refer to it by object number.
   */
  public void finish() {
    committed = true;
    // Object ref for the content stream
    writer.addObject(contentStream);

    appearance.putEntry("N", new PdfReference(contentStream.objectNumber, writer));
  }

  /**
   * Sets the link in both directions. From then on, each appendText and appendContent on
   * prevWatermark is also applied to this watermark.
   */
  public void linkTo(WatermarkAnnotation prevWatermark) {
    this.previousWatermark = prevWatermark;
    previousWatermark.nextWatermark = this;
  }

  /**
   * Entries put by page drawing code go to the content stream. Annotation entries use putEntry
   * instead, as in the constructor.
   */
  @Override
  public void put(String key, PdfObject value) {
    contentStream.put(key, value);
  }

  @Override
  public final void beginClip() {
  }

  /**
   * processRotation is not used; the transform always comes from applyTransform.
   */
  @Override
  public void applyPageTransform(boolean isBackground, boolean processRotation) {
    applyTransform(isBackground);
  }

  @Override
  public final void applyTransform(boolean isBackground) {
    // rotation is in degrees and is applied after the scale and flip. For example, 90 gives cos
    // about 0 and sin 1, so the second matrix is about 0 1 -1 0 0 0.
    double sinA = Math.sin(Math.toRadians(rotation));
    double cosA = Math.cos(Math.toRadians(rotation));
    StringBuilder buf = new StringBuilder();
    // Scale and offset
    float cScale = scale * watermarkScale;
    // Example: scale 2 and watermarkScale 0.5 give cScale 1, so "1 0 0 -1 x H-y cm". The negative d flips
    // the y axis so layout y grows downward from originY.
    buf.append(TextUtils.formatNumber(cScale).toString() + " 0 0 " + TextUtils.formatNumber(-cScale).toString() + " "
            + TextUtils.formatNumber(originX).toString() + " " + TextUtils.formatNumber(pageHeight - originY).toString() + " cm\n");
    // Rotation
    buf.append(TextUtils.formatNumber(cosA).toString() + " " +
            TextUtils.formatNumber(sinA).toString() + " " +
            TextUtils.formatNumber(-sinA).toString() + " " +
            TextUtils.formatNumber(cosA).toString() + " " +
            0 + " " + 0 + " cm\n");
    // Line join and cap style
    buf.append("0 j\n2 J\n");
    appendContent(buf.toString());
  }

  @Override
  public void addAnnotation(WatermarkAnnotation annot) {}

  @Override
  float toDeviceY(float y) {
    // Flips layout y into device y below the top of the bounds: pageHeight 842, bounds.top 36,
    // padding 0 and y 100 give 706. Padding is ignored while backgroundActive is set.
    return pageHeight - (bounds != null ? bounds.top : 0) - (backgroundActive ? 0 : topPadding) - y;
  }

  @Override
  float toDeviceX(float x) {
    return (bounds != null ? bounds.left : 0) + x;
  }

  @Override
  public String getContentText() throws PdfException {
    StringBuilder buf = new StringBuilder();
    try {
      buf.append(new String(contentStream.data, "ISO8859_1"));
    } catch (UnsupportedEncodingException ex) {}

    return buf.toString();
  }

  /**
   * Returns the form's resources, creating an empty dictionary on first use. A value whose
   * getType() is 2 is resolved through the writer, one of type 10 is used as is, and any other
   * type or a failed resolve returns null.
   */
  @Override
  PdfDictionary getResources() {
    PdfDictionary resourcesDict = null;
    PdfElement res = contentStream.get("Resources");
    if (res == null) {
      resourcesDict = new PdfDictionary(writer);
      contentStream.put("Resources", resourcesDict);
    } else if (res.getType() == 2) {
      try {
        resourcesDict = (PdfDictionary) writer.resolve((PdfObject) res);
      } catch (PdfException ex) {
        ex.printStackTrace();
      }
    } else if (res.getType() == 10) {
      resourcesDict = (PdfDictionary) res;
    }
    return resourcesDict;
  }

  @Override
  public PdfArray getAnnotations() {
    if (annotations == null) {
      annotations = new PdfArray(writer);
    }
    return annotations;
  }

  /**
   * Passes the text on down the chain, so each later linked watermark gets the same text.
   */
  @Override
  public void appendText(String text) {
    super.appendText(text);
    if (nextWatermark != null) {
      nextWatermark.appendText(text);
    }
  }

  @Override
  public void appendContent(String text) {
    super.appendContent(text);
    if (nextWatermark != null) {
      nextWatermark.appendContent(text);
    }
  }

  @Override
  public void beginWatermark() {}

  /**
   * Both paddings are forced to 0 whatever val is, so toDeviceY subtracts no top padding.
   */
  @Override
  public void setTopPadding(float val) {
    topPadding = 0;
  }

  @Override
  public void setBottomPadding(float val) {
    bottomPadding = 0;
  }

  /**
   * Copies Resources and Group from the previous linked watermark into this one's content stream;
   * without a link it does nothing.
   */
  public void inheritParentResources() {
    if (previousWatermark != null) {
      put("Resources", previousWatermark.contentStream.get("Resources"));
      put("Group", previousWatermark.contentStream.get("Group"));
    }
  }

  /**
   * An uncommitted watermark writes nothing, so one never passed to finish is left out of the
   * output.
   */
  @Override
  public void write(PdfOutput out,
                   PdfDocument document, HashMap offsets, PdfEncryption.Encryptor enc) throws IOException
  {
    if (!committed) {
      return;
    }
    super.write(out, document, offsets, enc);
  }

}
