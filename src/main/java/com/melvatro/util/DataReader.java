/*
 * Reads big-endian values from a byte array through one cursor: each read advances position by the
 * bytes it consumes, and seek and skip move it with no check. An out-of-range position shows up
 * only as an EOFException on the next read. The wider reads are built from readUnsignedByte, so
 * they share its bounds check.
 */
package com.melvatro.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads big-endian binary data (as in TrueType files) from a byte array, with a movable position.
 */
public class DataReader {

    private final byte[] data;
    private int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public int getPosition() {
        return position;
    }

    public void seek(int position) {
        this.position = position;
    }

    public void skip(int count) {
        position += count;
    }

    public int readUnsignedByte() throws IOException {
        if (position < 0 || position >= data.length) {
            throw new EOFException("Read past the end of the data at " + position);
        }
        // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes 255.
        return data[position++] & 0xff;
    }

    public int readUnsignedShort() throws IOException {
        // The first byte read is the high one, so bytes 0x12, 0x34 give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    /** Reads a 32-bit value that must fit in an int's positive range (offsets and lengths). */
    public int readOffset() throws IOException {
        int value = readInt();
        if (value < 0) {
            // readInt has already moved four bytes on, so position - 4 is where the value began.
            throw new IOException("Offset out of range at " + (position - 4));
        }
        return value;
    }

    public byte[] readBytes(int length) throws IOException {
        if (length < 0 || position + length > data.length) {
            throw new EOFException("Read past the end of the data at " + position);
        }
        byte[] result = new byte[length];
        System.arraycopy(data, position, result, 0, length);
        position += length;
        return result;
    }
}
