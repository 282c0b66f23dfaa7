// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.util;

public final class ParsableByteArray {
    private byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray() { this(0); }
    public ParsableByteArray(int limit) { this(new byte[limit], limit); }
    public ParsableByteArray(byte[] data) { this(data, data.length); }

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public byte[] getData() { return data; }
    public int getPosition() { return position; }
    /**
     * The position is not checked against zero or the limit, unlike media3, which throws
     * IllegalArgumentException when it is out of range.
     */
    public void setPosition(int position) { this.position = position; }
    public int limit() { return limit; }
    public int bytesLeft() { return limit - position; }
    public void skipBytes(int bytes) { position += bytes; }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public int readUnsignedByte() { return data[position++] & 0xFF; }
}
