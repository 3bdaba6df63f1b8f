package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontFile;
import com.melvatro.util.DataReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The whole 'kern' table of a font: one KerningReader per sub-table, of which the horizontal
 * format 0 ones are kept to answer pair lookups (values in font units).
 */
public class KerningData {

    public final ArrayList<KerningReader> subtables = new ArrayList<>();

    /**
     * Reads the table at the reader's position. Sub-tables this reader cannot parse (format 2,
     * Apple version 1) are skipped by their length.
     */
    public KerningData(FontFile font, DataReader reader) throws IOException {
        // Version 0 has a 16-bit sub-table count; version 1 is Apple's layout.
        int version = reader.readUnsignedShort();
        int count;
        if (version == 0) {
            count = reader.readUnsignedShort();
        } else if (version == 1) {
            // Apple tables: a 16.16 version 1.0, then a 32-bit table count.
            reader.readUnsignedShort();
            count = reader.readOffset();
        } else {
            throw new IOException("Unknown kern table version " + version);
        }
        for (int i = 0; i < count; i++) {
            int start = reader.getPosition();
            int length;
            // The version 0 header holds a 16-bit length after its version field; Apple's starts
            // with a 32-bit length. Seeking back lets readTable read the whole header.
            if (version == 0) {
                reader.skip(2);
                length = reader.readUnsignedShort();
            } else {
                length = reader.readOffset();
            }
            reader.seek(start);
            KerningReader table = new KerningReader(this);
            try {
                table.readTable(font, reader, version);
            } catch (UnsupportedOperationException e) {
                // An unsupported sub-table is treated as unread and skipped by its declared
                // length.
                table.subtable = null;
            }
            if (table.subtable == null) {
                reader.seek(start + length);
                continue;
            }
            // A format 0 sub-table has been read to its end, which also covers fonts whose 16-bit
            // length field overflowed.
            if (table.isApplicable()) {
                subtables.add(table);
            }
        }
    }

    /** The kerning between two glyph ids in font units, 0 when the pair is not kerned. */
    public int getKerning(int left, int right) {
        // Values of several horizontal sub-tables add up.
        int value = 0;
        for (KerningReader table : subtables) {
            // Values of every kept sub-table are summed; with none kept the result is 0.
            value += table.getKerning(left, right);
        }
        return value;
    }
}
