/*
 * Accumulates bytes in memory, writing each multi-byte value least significant byte first, and
 * hands them back as an array. clear and resetAndWriteInt16 both empty the buffer, so one writer
 * can be reused.
 */
package app.media;

import java.io.ByteArrayOutputStream;

public final class ByteWriter {
    private ByteArrayOutputStream buffer;

    public ByteWriter() {
        buffer = new ByteArrayOutputStream();
    }

    public final void clear() {
        buffer.reset();
    }

    public final byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Keeps only the low 16 bits of value; for example, 0x1234 is written as 34 then 12.
     */
    public final void resetAndWriteInt16(int value) {
        buffer.reset();
        writeByte((byte)(value >>> 0 & 0xFF));
        writeByte((byte)(value >>> 8 & 0xFF));
    }

    public final void writeByte(byte b) {
        buffer.write(b);
    }

    public final void writeShort(short s) {
        buffer.write((byte)(s >>> 0 & 0xFF));
        buffer.write((byte)(s >>> 8 & 0xFF));
    }

    public final void writeLong(long l) {
        buffer.write((byte)(l >>> 0 & 0xFF));
        buffer.write((byte)(l >>> 8 & 0xFF));
        buffer.write((byte)(l >>> 16 & 0xFF));
        buffer.write((byte)(l >>> 24 & 0xFF));
        buffer.write((byte)(l >>> 32 & 0xFF));
        buffer.write((byte)(l >>> 40 & 0xFF));
        buffer.write((byte)(l >>> 48 & 0xFF));
        buffer.write((byte)(l >>> 56 & 0xFF));
    }

    /**
     * Writes exactly length bytes in the platform default charset, cutting longer strings and
     * padding shorter ones with zeros; for example, "AB" with length 4 writes 41 42 00 00.
     */
    public final void writePaddedString(String s, int length) {
        byte[] bytes = s.getBytes();
        for(int i = 0; i < length; i++) {
            if(i < bytes.length) writeByte(bytes[i]);
            else writeByte((byte)0);
        }
    }

    public final void writeBytes(byte[] b) {
        writeBytesRange(b, 0, b.length);
    }

    public final void writeBytesRange(byte[] b, int bOfs, int bLen) {
        buffer.write(b, bOfs, bLen);
    }
}
