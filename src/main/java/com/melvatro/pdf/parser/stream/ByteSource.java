package com.melvatro.pdf.parser.stream;

import java.util.Arrays;

/**
 * A byte array read with a cursor. {@code position} is the cursor, {@code limit} the end of the
 * readable data and {@code length} the data length.
 */
public class ByteSource {

    public final byte[] data;
    public int length;
    public int position;
    public int limit;
    public int markPosition;

    public ByteSource(byte[] data) {
        this.data = data;
        this.length = data.length;
        this.limit = data.length;
    }

    /**
     * The next byte (0..255), or -1 at the limit.
     */
    public int read() {
        // Masked to 0..255, so a 0xFF byte is never taken for -1, the end marker.
        return position < limit ? data[position++] & 255 : -1;
    }

    public void rewind() {
        position = 0;
    }

    public void mark() {
        markPosition = position;
    }

    public void skip(int n) {
        // Clamped, so skipping past the end leaves position at limit.
        position = Math.min(position + n, limit);
    }

    public int size() {
        return length;
    }

    public byte[] toByteArray() {
        // A copy of the first length bytes; changing it does not touch data.
        return Arrays.copyOf(data, length);
    }
}
