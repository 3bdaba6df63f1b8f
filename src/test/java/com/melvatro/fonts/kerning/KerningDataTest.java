/*
 * Builds kern tables byte by byte and gives them to KerningData, to check which sub-tables it
 * keeps and how it answers pair lookups. format0 writes one version 0 sub-table. The first test
 * wraps four sub-tables in a version 0 table header: one in format 2 and three in format 0 with
 * different coverage bits. The second uses a version 1.0 header with 32-bit fields and expects no
 * sub-tables and zero kerning.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.util.DataReader;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class KerningDataTest {

    /** A version 0 format 0 sub-table with the given coverage and (left, right, value) pairs. */
    static void format0(DataOutputStream out, int coverage, int... pairs) throws IOException {
        // Pairs come in as flat (left, right, value) triples.
        int n = pairs.length / 3;
        out.writeShort(0);
        // The length is the 14-byte header (seven shorts) plus 6 bytes per pair.
        out.writeShort(14 + 6 * n);
        // The low byte of coverage holds the flags, and the high byte holds the format, 0 here.
        out.writeShort(coverage);
        out.writeShort(n);
        // searchRange is 6 × the largest power of two not above n; for example, n = 3 gives 12.
        out.writeShort(6 * Integer.highestOneBit(n));
        // entrySelector and rangeShift are written as 0, and the lookups below still succeed.
        out.writeShort(0);
        out.writeShort(0);
        for (int i = 0; i < pairs.length; i++) {
            out.writeShort(pairs[i]);
        }
    }

    @Test
    void skipsUnreadableAndKeepsHorizontalTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Table header: version 0, four sub-tables.
        out.writeShort(0);
        out.writeShort(4);
        // format 2 (not supported): skipped by its length of 10
        out.writeShort(0);
        out.writeShort(10);
        // Format 2 in the high byte with the horizontal bit set; the 4 filler bytes after it make
        // the declared 10 bytes.
        out.writeShort(0x0201);
        out.writeInt(-1);
        // minimum values and cross-stream tables do not apply
        format0(out, 3, 5, 6, -100);
        format0(out, 5, 5, 6, -200);
        // Coverage 1 is horizontal with no other flag, so this is the only sub-table that should
        // remain.
        format0(out, 1, 5, 6, -40, 5, 7, 12, 9, 6, 30);

        KerningData data = new KerningData(null, new DataReader(bytes.toByteArray()));
        assertEquals(1, data.subtables.size());
        assertEquals(-40, data.getKerning(5, 6));
        assertEquals(12, data.getKerning(5, 7));
        assertEquals(30, data.getKerning(9, 6));
        // Pairs are ordered: (6, 5) is not stored, so the lookup gives 0.
        assertEquals(0, data.getKerning(6, 5));
    }

    @Test
    void appleTablesAreSkipped() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A 32-bit version of 1.0 followed by a 32-bit table count marks the other header layout;
        // the single sub-table is declared 16 bytes long and filled with zeros.
        out.writeInt(0x00010000);
        out.writeInt(1);
        out.writeInt(16);
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(0);
        KerningData data = new KerningData(null, new DataReader(bytes.toByteArray()));
        assertTrue(data.subtables.isEmpty());
        assertEquals(0, data.getKerning(1, 2));
    }
}
