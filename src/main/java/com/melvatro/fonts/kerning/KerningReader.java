/*
 * Reads one subtable of a font's kerning table and answers kerning lookups from it. readTable
 * dispatches on the table version; version 0 reads the subtable header, records its coverage flags
 * and builds a Format0Table, which holds glyph pairs sorted for binary search. isApplicable and
 * isDirectionMatch test the recorded flags. getKerning and getKerningMap delegate to the subtable,
 * so readTable must have completed before either is called.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontFile;
import com.melvatro.util.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class KerningReader {
  protected final KerningData kerningData;

  /**
   * Single-bit masks for the coverage word; each is used with the shift of the same name, so
   * hasFlag yields 0 or 1.
   */
  protected static final int COVERAGE_HORIZONTAL   = 1;
  protected static final int COVERAGE_MINIMUM      = 2;
  protected static final int COVERAGE_CROSS_STREAM = 4;

  /**
   * Together with FORMAT_SHIFT this takes the high byte of coverage as the subtable format:
   * coverage 0x0001 gives format 0, coverage 0x0201 gives format 2.
   */
  protected static final int FORMAT_MASK = 0xff00;

  protected static final int HORIZONTAL_SHIFT   = 0;
  protected static final int MINIMUM_SHIFT      = 1;
  protected static final int CROSS_STREAM_SHIFT = 2;

  protected static final int FORMAT_SHIFT = 8;


  protected boolean horizontal;
  protected boolean minimum;
  protected boolean crossStream;

  /**
   * Assigned only by readFormat0; until then it is null and the lookup methods that delegate to it
   * cannot run.
   */
  public KerningSubtable subtable;

  protected ArrayList<Integer> glyphIds;

  KerningReader(KerningData kerningData) {
    this.kerningData = kerningData;
  }

  public int getFormat() {
    return 0;
  }

  public void readTable(FontFile ttf, DataReader reader, int version)
    throws IOException
  {
    // Version 1 fails with UnsupportedOperationException and any other value with
    // IllegalStateException, so only version 0 produces a subtable.
    if (version == 0)
      readVersion0(reader);
    else if (version == 1)
      readVersion1(reader);
    else
      throw new IllegalStateException();
  }

  public boolean isApplicable() {
    return isDirectionMatch(false);
  }

  /**
   * The XOR is 0 when the argument equals the stored flag, so this holds for a horizontal,
   * non-minimum subtable whose cross-stream flag equals the argument; isApplicable passes false.
   */
  public boolean isDirectionMatch(boolean crossStream) {
    return (horizontal    && !minimum && !(crossStream ^ this.crossStream));
  }


  public HashMap<Long, Integer> getKerningMap() {
    return subtable.getKerningMap();

  }

  public int getKerning(int glyphId1, int glyphId2){
    return subtable.getKerning(glyphId1, glyphId2);
  }

  private void readVersion0(DataReader reader) throws IOException {

    int version = reader.readUnsignedShort();
    if (version != 0){
      throw new UnsupportedOperationException("Unsupported kerning sub-table version: " + version);
    }
    
    int length = reader.readUnsignedShort();
    // The check is on the declared length only; the length is not used afterwards to bound or skip
    // the read.
    if(length < 6)
      throw new IOException("Kerning sub-table too short, got " + length + " bytes, expect 6 or more.");

    // Coverage 0x0005, for example, sets horizontal (bit 0) and crossStream (bit 2) and leaves the
    // format at 0.
    int coverage = reader.readUnsignedShort();
    if (hasFlag(coverage, COVERAGE_HORIZONTAL, HORIZONTAL_SHIFT))
      horizontal = true;

    if (hasFlag(coverage, COVERAGE_MINIMUM, MINIMUM_SHIFT))
      minimum = true;

    if (hasFlag(coverage, COVERAGE_CROSS_STREAM, CROSS_STREAM_SHIFT))
      crossStream = true;

    int format = extractBits(coverage, FORMAT_MASK, FORMAT_SHIFT);
    // Format 2 throws, and other formats build no subtable.
    if (format == 0)
      readFormat0(reader);
    else if (format == 2)
      readFormat2(reader);
  }

  private void readFormat0(DataReader reader) throws IOException {
    subtable = new Format0Table();
    subtable.read(reader);
  }

  private void readFormat2(DataReader reader)
    throws IOException
  {
    throw new UnsupportedOperationException("Kerning table version 0 " +
                                            "format 2 not supported.");
  }

  public int skipSubtable(DataReader reader, int length, int version, boolean quirks)
    throws IOException
  {
    return 0;
  }

  private void readVersion1(DataReader reader)
    throws IOException
  {
    throw new UnsupportedOperationException("Kerning table version 1 " +
                                            "formats not supported.");
  }

  private boolean hasFlag(int value, int flag, int shift) {
    return (extractBits(value, flag, shift) != 0);
  }

  private int extractBits(int value, int mask, int shift) {
    return (value & mask) >> shift;
  }


  /**
   * Format 0 subtable: glyph pairs with their kerning values, looked up by binary search.
   */
  private class Format0Table extends KerningSubtable {

    private int searchRangePairs;
    private int[][] pairs;

    private Format0Table() {
      super();
    }

    @Override
    public void read(DataReader reader)
      throws IOException
    {
      // The first field is the real pair count. The second is searchRange, stored as six bytes per
      // entry times a power of two, so dividing by 6 gives that power. For 10 pairs the header
      // holds 48, so searchRangePairs is 8.
      int pairCount = reader.readUnsignedShort();
      searchRangePairs = reader.readUnsignedShort() / 6;
      // entrySelector and rangeShift are read only to advance past them; the lookup needs only
      // searchRangePairs.
      reader.readUnsignedShort();
      reader.readUnsignedShort();

      this.pairs = new int[pairCount][3];
      for (int i = 0; i < pairCount; i++) {
        int left = reader.readUnsignedShort();
        int right = reader.readUnsignedShort();
        // Read as signed so negative adjustments, which pull glyphs closer, keep their sign when
        // widened into the int array.
        short kern = reader.readShort();

        this.pairs[i][0] = left;
        this.pairs[i][1] = right;
        this.pairs[i][2] = kern;
      }
    }

    @Override
    public int getKerning(int glyphId1, int glyphId2){
      int[] key = new int[] {glyphId1, glyphId2, 0};
      // Arrays.binarySearch assumes each range is sorted by compare, that is, by left glyph and
      // then right glyph; the zero in the key is ignored because compare looks only at the first
      // two elements.
      int index = Arrays.binarySearch(pairs, 0, searchRangePairs, key, this);
      if (index >= 0)
        return pairs[index][2];

      // Pairs beyond the power-of-two range are searched separately, so a pair stored after index
      // searchRangePairs is still found.
      index = Arrays.binarySearch(pairs, searchRangePairs, pairs.length, key, this);
      if (index >= 0)
        return pairs[index][2];
      // A pair missing from both ranges means no adjustment.
      return 0;
    }

    @Override
    public HashMap<Long, Integer> getKerningMap() {
      HashMap<Long, Integer> map = new HashMap<Long, Integer>();
      if(this.pairs == null) return map;
      for (int i = 0; i < pairs.length; i++){
        // Both ids are unsigned 16-bit values, so shifting the left id by 16 packs each pair into
        // a distinct key: left 3, right 5 gives 196613. A repeated pair keeps the value of its
        // last occurrence.
        map.put(new Long((((long)pairs[i][0] << 16) | pairs[i][1])),new Integer(pairs[i][2]));
         
        }
      return map;
    }

  }





  /**
   * Also the comparator used by subclasses in their binary searches, which is why the subtable
   * implements Comparator.
   */
  public abstract class KerningSubtable implements Comparator<int[]> {
    KerningSubtable() {}

    public abstract void read(DataReader reader)
      throws IOException;

    public abstract int getKerning(int glyphId1, int glyphId2);

    /**
     * Does nothing unless a subclass overrides it; Format0Table does not.
     */
    public void setPair(int left, int right, int value) {
    }

    public abstract HashMap<Long, Integer> getKerningMap();

    @Override
    public int compare(int[] left, int[] right) {
      assert(left != null);
      assert(left.length >= 2);
      assert(right != null);
      assert(right.length >= 2);
      if (left[0] < right[0])
        return -1;
      else if (left[0] > right[0])
        return 1;
      if (left[1] < right[1])
        return -1;
      else if (left[1] > right[1])
        return 1;
      return 0;
    }
  }


  /**
   * Plain holder that toString prints as, for example, 3-5 c:-40.
   */
  public class KerningPair {

    int left;
    int right;
    int value;

    public KerningPair(int left, int right, int value) {
      this.left = left;
      this.right = right;
      this.value = value;
    }

    @Override
    public String toString() {
      return left + "-" + right + " c:" + value;
    }
  }
}
