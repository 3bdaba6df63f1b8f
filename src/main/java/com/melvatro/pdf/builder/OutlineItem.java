/*
 * Builds an outline node whose children form a doubly linked list: the parent holds First, Last
 * and Count, and each child holds Prev, Next and Parent as references by object number. The title
 * goes into the dictionary, empty when null, while level and the destination name are only kept in
 * fields.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;

public class OutlineItem
                  extends PdfDictionary 
{

  protected int level = -1;
  protected String destinationName;

  public OutlineItem(PdfWriter writer,
                      PdfDocument document,
                      String dest,
                      String title,
                      int level) 
  {
    super(writer);
    this.level = level;
    this.destinationName = dest;
    if (title == null) title = "";
    put("Title", new PdfString(title, true));
  } 

  public OutlineItem(PdfWriter writer,
                      PdfDocument document,
                      int level) 
  {
    super(writer);
    this.level = level;
    put("Title", new PdfString(""));
  } 

  /**
   * Appends item after the current last child, found by resolving the Last reference through the
   * writer. With no Last entry the item becomes both First and Last with Count 1. Otherwise the
   * old last child gets Next, item gets Prev, and Count grows by one, so a third append gives 3.
   */
  public void addChild(OutlineItem item) throws PdfException {
    PdfReference ref = (PdfReference) get("Last");
    OutlineItem lastItem = null;
    if (ref != null) {
      lastItem = (OutlineItem) writer.resolve(ref);
    }
    if (lastItem == null) {
      put("First", new PdfReference(item.objectNumber, writer));
      put("Last", new PdfReference(item.objectNumber, writer));
      put("Count", new PdfInteger(1));
    } else {
      lastItem.put("Next", new PdfReference(item.objectNumber, writer));
      item.put("Prev", new PdfReference(lastItem.objectNumber, writer));
      int count = ((PdfInteger)get("Count")).value;
      put("Last", new PdfReference(item.objectNumber, writer));
      put("Count", new PdfInteger(++count));
    }
    item.put("Parent", new PdfReference(objectNumber, writer));
  }

}
