package app.media;

/**
 * 바이트 배열을 순차적으로 읽는 간단한 리더.
 */
public final class ByteReader {

    /**
     * Both fields are public, so callers can swap the buffer or move position directly.
     */
    public byte[] buffer;       // 원본 바이트 배열
    public int position = 0;    // 현재 읽기 위치

    public ByteReader(byte[] source) {
        buffer = source;
    }

    /** 4바이트 리틀 엔디안 정수를 읽고 position을 4 전진 */
    private int readInt() {
        // Reads little-endian and advances position by 4. Only readLong uses it.
        return (buffer[position++] & 255) << 0
                | (buffer[position++] & 255) << 8
                | (buffer[position++] & 255) << 16
                | (buffer[position++] & 255) << 24;
    }

    /** 8바이트 long을 읽기 */
    public final long readLong() {
        long low = readInt();
        long high = readInt();
        // The low word is masked so its sign does not spread into the high 32 bits.
        return (high & 0xFFFFFFFFL) << 32 | low & 0xFFFFFFFFL;
    }

    /** 단일 바이트 읽기 (position 전진 없음, 특정 인덱스 지정) */
    public final byte byteAt(int index) {
        return buffer[index];
    }

    /** 2바이트 short, 리틀 엔디안 */
    public final short shortAt(int index) {
        // Low byte first; for example, bytes 0x34, 0x12 give 0x1234.
        return (short) ((buffer[index] & 255) << 0 | (buffer[++index] & 255) << 8);
    }

    /** 4바이트 int, 리틀 엔디안 */
    public final int intAt(int index) {
        return (buffer[index] & 255) << 0
                | (buffer[++index] & 255) << 8
                | (buffer[++index] & 255) << 16
                | (buffer[++index] & 255) << 24;
    }

    /** 4바이트 int, 빅 엔디안 */
    public final int bigEndianIntAt(int index) {
        byte b3 = buffer[index];
        byte b2 = buffer[++index];
        byte b1 = buffer[++index];
        byte b0 = buffer[++index];
        // Bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678.
        return (b0 & 255) << 0 | (b1 & 255) << 8 | (b2 & 255) << 16 | (b3 & 255) << 24;
    }

    /** 8바이트 long, 지정한 인덱스에서 */
    public final long longAt(int index) {
        return intAt(index) & 0xFFFFFFFFL | (intAt(index + 4) & 0xFFFFFFFFL) << 32;
    }

    /** 지정한 구간을 문자열로 변환 */
    public final String readString(int offset, int length) {
        // A bad range yields an empty string instead of an exception. Trimming drops leading and
        // trailing spaces and control characters.
        String result = "";
        try {
            result = new String(buffer, offset, length);
        } catch (Exception e) {
        }
        return result.trim();
    }
}
