/*
 * Writes an embedded font as a composite font with Identity-H encoding, built from the glyphs
 * collected from fontInfo. The constructor fills the top-level dictionary. writeObjects then adds
 * the embedded font program, a font descriptor, one descendant CID font, a ToUnicode CMap and,
 * when withCIDSet is set, a CIDSet stream, linking each by object reference before handing off to
 * the superclass. Each helper sorts the glyphs by code, so widths, CMap entries and CIDSet bits
 * follow code order.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontFile;
import com.melvatro.fonts.FontInfo;
import com.melvatro.fonts.Glyph;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfEntity;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Type0FontWriter extends FontResource {

  /**
   * useSubsetName picks the form of PostScript name used for BaseFont and FontName, subsetMode is
   * handed to collectGlyphs, and withCIDSet decides whether writeObjects adds a CIDSet stream.
   */
  private boolean useSubsetName;
  private boolean subsetMode;
  private boolean withCIDSet;
  private static final String identityName = "Identity";
  private static final String adobeRegistry = "Adobe";

  /**
   * Indexed by code % 8 in createCIDSet to pick the bit for a code within its byte.
   */
  private static final byte[] bitMasks = { -128, 64, 32, 16, 8, 4, 2, 1 };

  public Type0FontWriter(PdfWriter writer, FontInfo fInfo, boolean useSubsetName, boolean subsetMode, boolean withCIDSet) {
    super(writer, fInfo);
    // The font file must be loaded here because the PostScript name for BaseFont is read from it
    // below, and writeObjects reads it again.
    if (fInfo.fontFile == null) {
      fInfo.loadFontFile();
    }
    put("Subtype", new PdfName("Type0"));
    put("BaseFont", new PdfName(fInfo.fontFile.getPostScriptName(useSubsetName)));
    put("Encoding", new PdfName(identityName + "-H"));
    this.useSubsetName = useSubsetName;
    this.subsetMode = subsetMode;
    this.withCIDSet = withCIDSet;
  }

  /**
   * Nothing is done when written is already set. Objects are added in dependency order: first the
   * font file stream, so the descriptor can refer to its object number, then the descriptor, which
   * the CID font refers to. super.writeObjects runs last, after DescendantFonts and ToUnicode are
   * in place.
   */
  @Override
  public void writeObjects(HashMap<PdfEntity, PdfReference> refMap) throws IOException {

    if (written) return;

    // One map is shared by all three helpers. The first helper to prune null glyphs removes those
    // entries from this map itself, because removal through values() changes the backing map.
    HashMap<Integer, Glyph> fontGlyphs = fontInfo.collectGlyphs(subsetMode);

    PdfStream fontFileStream = new PdfStream(writer);
    writer.addObject(fontFileStream);
    fontFileStream.setData(fontInfo.fontFile.subsetFont(fontGlyphs));
    // A CFF font is embedded whole, and FontFile3 names the form of its data.
    if (fontInfo.fontFile.cff) fontFileStream.put("Subtype", new PdfName("OpenType"));

    PdfDictionary fontDescriptor = createFontDescriptor(writer, new PdfReference(fontFileStream.objectNumber, writer));
    writer.addObject(fontDescriptor);

    PdfDictionary cidFont = createCIDFont(writer, new PdfReference(fontDescriptor.objectNumber, writer), fontGlyphs);
    if (cidFont != null) {
      writer.addObject(cidFont);

      PdfArray descArray = new PdfArray(writer);
      descArray.add(new PdfReference(cidFont.objectNumber, writer));
      put("DescendantFonts", descArray);
    }

    PdfStream toUnicode = createToUnicodeCMap(writer, fontGlyphs);
    if (toUnicode != null) {
      writer.addObject(toUnicode);
      put("ToUnicode", new PdfReference(toUnicode.objectNumber, writer));
    }

    if (withCIDSet) {
      PdfStream cidSetStream = createCIDSet(writer, fontGlyphs);
      if (cidSetStream != null) {
        writer.addObject(cidSetStream);
        fontDescriptor.put("CIDSet", new PdfReference(cidSetStream.objectNumber, writer));
      }
    }

    super.writeObjects(refMap);
  }

  /**
   * Metrics are rescaled from font units to a 1000-unit em with integer division, which truncates
   * toward zero: ascent 1854 at 2048 units per em gives 905, and descent -434 gives -211. StemV is
   * a fixed 80, and a null ref leaves out any font file entry.
   */
  public PdfDictionary createFontDescriptor(PdfWriter writer, PdfReference ref) throws IOException {
    PdfDictionary fDescriptor = new PdfDictionary(writer);
    fDescriptor.put("Type", new PdfName("FontDescriptor"));
    fDescriptor.put("Ascent", new PdfInteger(fontInfo.fontFile.metrics.ascent * 1000 / fontInfo.fontFile.head.unitsPerEm));
    fDescriptor.put("CapHeight", new PdfInteger(fontInfo.fontFile.metrics.capHeight * 1000 / fontInfo.fontFile.head.unitsPerEm));
    fDescriptor.put("Descent", new PdfInteger(fontInfo.fontFile.metrics.descent * 1000 / fontInfo.fontFile.head.unitsPerEm));
    fDescriptor.put("FontName", new PdfName(fontInfo.fontFile.getPostScriptName(useSubsetName)));
    fDescriptor.put("ItalicAngle", new PdfReal((float) fontInfo.fontFile.italicAngle));
    fDescriptor.put("StemV", new PdfInteger(80));
    PdfArray bBox = new PdfArray(writer);
    bBox.add(new PdfInteger(fontInfo.fontFile.head.xMin * 1000 / fontInfo.fontFile.head.unitsPerEm));
    bBox.add(new PdfInteger(fontInfo.fontFile.head.yMin * 1000 / fontInfo.fontFile.head.unitsPerEm));
    bBox.add(new PdfInteger(fontInfo.fontFile.head.xMax * 1000 / fontInfo.fontFile.head.unitsPerEm));
    bBox.add(new PdfInteger(fontInfo.fontFile.head.yMax * 1000 / fontInfo.fontFile.head.unitsPerEm));
    fDescriptor.put("FontBBox", bBox);
    if (ref != null) {
      if (fontInfo.fontFile.cff) {
        fDescriptor.put("FontFile3", ref);
      } else {
        fDescriptor.put("FontFile2", ref);
      }
    }
    // Flags starts at 1 for fixed pitch and always gets 0x0020. It gets 0x0040 for an italic font
    // or when bit 0x0002 of the head flags is set, and 0x40000 when bit 0x0001 of the head flags
    // is set, so an italic fixed-pitch font gives 0x61.
    int flags = fontInfo.fontFile.fixedPitch ? 1 : 0;
    flags |= fontInfo.fontFile.italic ? 0x0040 | 0x0020 : 0x0020;
    if ((fontInfo.fontFile.head.flags & 0x0002) != 0) {
      flags |= 0x0040;
    }
    if ((fontInfo.fontFile.head.flags & 0x0001) != 0) {
      flags |= 0x40000;
    }
    fDescriptor.put("Flags", new PdfInteger(flags));
    return fDescriptor;
  }

  /**
   * Builds the descendant CID font with an identity CID-to-glyph map, a default width of 1000, and
   * explicit widths only for glyphs that differ from it.
   */
  public PdfDictionary createCIDFont(PdfWriter writer, PdfReference ref, HashMap<Integer, Glyph> originGlyphs) throws IOException {
    PdfDictionary cidFont = new PdfDictionary(writer);
    Collection<Glyph> glyphs = originGlyphs.values();
    for (Iterator<Glyph> i = glyphs.iterator(); i.hasNext(); ) {
      if (i.next() == null) {
        i.remove();
      }
    }
    Glyph[] uniGlyphs = glyphs.toArray(new Glyph[glyphs.size()]);
    java.util.Arrays.sort(uniGlyphs, new java.util.Comparator<Glyph>() {
      @Override
      public int compare(Glyph a, Glyph b) {
        return a.code - b.code;
      }
    });
    // With no glyphs the method returns null, and writeObjects leaves DescendantFonts out.
    if (uniGlyphs.length == 0) return null;

    cidFont.put("Type", new PdfName("Font"));
    // CFF outlines (FontFile3) make a CIDFontType0, TrueType outlines (FontFile2) a CIDFontType2.
    cidFont.put("Subtype", new PdfName(fontInfo.fontFile.cff ? "CIDFontType0" : "CIDFontType2"));
    cidFont.put("CIDToGIDMap", new PdfName(identityName));
    cidFont.put("BaseFont", new PdfName(fontInfo.fontFile.getPostScriptName(useSubsetName)));
    cidFont.put("FontDescriptor", ref);
    cidFont.put("DW", new PdfInteger(1000));
    PdfDictionary cidSysInfo = new PdfDictionary(writer);
    cidSysInfo.put("Ordering", new PdfString(identityName));
    cidSysInfo.put("Registry", new PdfString(adobeRegistry));
    cidSysInfo.put("Supplement", new PdfInteger(0));
    cidFont.put("CIDSystemInfo", cidSysInfo);

    PdfArray wArray = new PdfArray(writer);
    // prevCode starts at -10 so the first listed glyph always opens a group, code 0 included.
    // Consecutive codes share one width array: codes 3, 4, 5 with widths 500, 600, 700 give 3 [500
    // 600 700]. A skipped width-1000 glyph leaves prevCode unchanged, so codes 3 (500), 4 (1000),
    // 5 (600) give 3 [500] 5 [600].
    int prevCode = -10;
    PdfArray currentArray = null;
    for (int i = 0; i < uniGlyphs.length; i++) {
      Glyph currentGlyph = uniGlyphs[i];
      if (currentGlyph.width == 1000) {
        continue;
      }
      int currentCode = currentGlyph.code;
      if (currentCode != prevCode + 1) {
        wArray.add(new PdfInteger(currentCode));
        currentArray = new PdfArray(writer);
        wArray.add(currentArray);
      }
      currentArray.add(new PdfInteger(currentGlyph.width));
      prevCode = currentCode;
    }
    // When every glyph has width 1000, W is omitted and DW covers them all.
    if (wArray.size() > 0) {
      cidFont.put("W", wArray);
    }
    return cidFont;
  }

  /**
   * Builds a bitmap with one bit per glyph code, sized by the highest code after sorting. With no
   * glyphs the stream is returned without data, and writeObjects still adds it and links it from
   * the descriptor.
   */
  public PdfStream createCIDSet(PdfWriter writer, HashMap<Integer, Glyph> originGlyphs) throws IOException {
    PdfStream cidStream = new PdfStream(writer);
    Collection<Glyph> glyphs = originGlyphs.values();
    for (Iterator<Glyph> i = glyphs.iterator(); i.hasNext(); ) {
      if (i.next() == null) {
        i.remove();
      }
    }
    Glyph[] uniGlyphs = glyphs.toArray(new Glyph[glyphs.size()]);
    java.util.Arrays.sort(uniGlyphs, new java.util.Comparator<Glyph>() {
      @Override
      public int compare(Glyph a, Glyph b) {
        return a.code - b.code;
      }
    });
    if (uniGlyphs.length == 0) return cidStream;

    // One byte holds eight codes: highest code 17 gives 17 / 8 + 1 = 3 bytes, and code 13 sets a
    // bit in byte 1 chosen by bitMasks[5].
    byte[] cidData = new byte[uniGlyphs[uniGlyphs.length - 1].code / 8 + 1];
    for (int i = 0; i < uniGlyphs.length; i++) {
      int code = uniGlyphs[i].code;
      cidData[code / 8] |= bitMasks[code % 8];
    }
    cidStream.setData(cidData);
    return cidStream;
  }

  /**
   * Maps each glyph code to its Unicode text in a CMap stream. It returns null with no glyphs, so
   * no ToUnicode entry is written.
   */
  public PdfStream createToUnicodeCMap(PdfWriter writer, HashMap<Integer, Glyph> originGlyphs) throws IOException {
    Collection<Glyph> glyphs = originGlyphs.values();
    for (Iterator<Glyph> i = glyphs.iterator(); i.hasNext(); ) {
      if (i.next() == null) {
        i.remove();
      }
    }
    Glyph[] uniGlyphs = glyphs.toArray(new Glyph[glyphs.size()]);
    java.util.Arrays.sort(uniGlyphs, new java.util.Comparator<Glyph>() {
      @Override
      public int compare(Glyph a, Glyph b) {
        return a.code - b.code;
      }
    });
    if (uniGlyphs.length == 0) return null;

    PdfStream cmapStream = new PdfStream(writer);
    StringBuilder cmapBuf = new StringBuilder();
    // The code space is every two-byte code: a range is checked byte by byte, so one from the
    // lowest to the highest code present would leave out codes between them.
    cmapBuf.append("/CIDInit /ProcSet findresource begin\n" +
      "12 dict begin\n" +
      "begincmap\n" +
      "/CIDSystemInfo\n" +
      "<<\n" +
      "\t/Registry (" + adobeRegistry + ")\n" +
      "\t/Supplement 0\n" +
      "\t/Ordering (UCS)\n" +
      ">> def\n" +
      "/CMapType 2 def\n" +
      "/CMapName /Adobe-Identity-UCS def\n" +
      "1 begincodespacerange\n" +
      "<0000><FFFF>\n" +
      "endcodespacerange\n");

    // remaining counts the entries left in the open bfrange block. Blocks hold at most 100
    // entries, so 250 glyphs give blocks of 100, 100 and 50, each closed before the next header.
    int remaining = 0;

    for (int i = 0; i < uniGlyphs.length; i++) {
      if (remaining == 0) {
        if (i != 0) {
          cmapBuf.append("endbfrange\n");
        }
        remaining = Math.min(100, uniGlyphs.length - i);
        cmapBuf.append(remaining).append(" beginbfrange\n");
      }
      remaining--;
      Glyph glyph = uniGlyphs[i];
      // Each entry is a one-code range, with the source code repeated as start and end.
      String srcChar = FontFile.toCodeHex(glyph.code);
      // A nonzero extendedCode is written as hex padded to eight digits: "abc" is prefixed to
      // "00000000abc" and cut from index 3 to "00000abc". Otherwise the unicode value goes through
      // toUtf16Hex.
      if (glyph.extendedCode != 0) {
        String hiCode = Integer.toHexString(glyph.extendedCode);
        if (hiCode.length() < 8) {
          hiCode = ("00000000" + hiCode).substring(hiCode.length());
        }
        hiCode = "<" + hiCode + ">";
        cmapBuf.append(srcChar).append(srcChar).append(hiCode).append("\n");
      } else {
        cmapBuf.append(srcChar).append(srcChar).append(FontFile.toUtf16Hex(glyph.unicode)).append("\n");
      }
    }
    cmapBuf.append("endbfrange\nendcmap\nCMapName currentdict /CMap defineresource pop\nend end\n");
    cmapStream.setText(cmapBuf.toString());
    return cmapStream;
  }

}
