// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.util;

public final class ParsableBitArray {
    public byte[] data;
    private int byteOffset;
    private int bitOffset;
    private int byteLimit;

    public ParsableBitArray(byte[] data) { this(data, data.length); }

    public ParsableBitArray(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
    }

    public int getPosition() { return byteOffset * 8 + bitOffset; }

    /**
     * Nothing checks the position against the limit, unlike media3, whose position setters assert
     * that the offset stays within it.
     */
    public void setPosition(int position) {
        byteOffset = position / 8;
        bitOffset = position - byteOffset * 8;
    }

    public int bitsLeft() { return (byteLimit - byteOffset) * 8 - bitOffset; }

    public void skipBits(int numBits) { setPosition(getPosition() + numBits); }

    public boolean readBit() { return readBits(1) == 1; }

    public int readBits(int numBits) {
        int valor = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = (data[byteOffset] >> (7 - bitOffset)) & 1;
            valor = (valor << 1) | bit;
            if (++bitOffset == 8) {
                bitOffset = 0;
                byteOffset++;
            }
        }
        return valor;
    }
}
