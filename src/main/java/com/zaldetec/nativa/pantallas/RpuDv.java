/*
 * Rewrites a bit-packed payload whose bytes are escaped with 0x03 after two zero bytes. a81 wraps
 * convertir, which unescapes the payload, checks the trailing 0x80 stop byte and the CRC-32, and
 * walks the header fields with Lector. It then copies the header bits through Escritor, dropping
 * two ranges and forcing two flag bits. The copy is padded to a byte boundary, followed by any
 * aligned extension tail and a fresh CRC and stop byte. Finally it is re-escaped and prefixed with
 * the two original leading bytes, and any failed check yields null.
 */
package com.zaldetec.nativa.pantallas;

import java.io.ByteArrayOutputStream;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

public final class RpuDv {
    public static final int $stable = 0;
    public static final RpuDv INSTANCE = new RpuDv();

    /** Writes bits most significant first into a byte stream. */
    public static final class Escritor {
        /**
         * Holds up to seven pending bits, and bitCount records how many are pending. Each
         * completed byte goes to out.
         */
        private int acc;
        private int bitCount;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Writes zero bits until the pending byte is flushed. Nothing is written when the writer
         * is already aligned.
         */
        public final void alinear() {
            while (this.bitCount != 0) {
                bit(0);
            }
        }

        /**
         * Shifts the low bit of i into acc, and on the eighth bit writes the byte and resets the
         * accumulator. Example: bits 1,0,1,1,0,0,0,1 write 0xB1.
         */
        public final void bit(int i) {
            int i2 = (this.acc << 1) | (i & 1);
            this.acc = i2;
            int i3 = this.bitCount + 1;
            this.bitCount = i3;
            if (i3 == 8) {
                this.out.write(i2);
                this.acc = 0;
                this.bitCount = 0;
            }
        }

        /**
         * Throws IllegalStateException unless the writer is byte-aligned, so call alinear first.
         */
        public final byte[] bytes() {
            if (!(this.bitCount == 0)) {
                throw new IllegalStateException("Check failed.".toString());
            }
            return this.out.toByteArray();
        }

        /**
         * Writes the low i bits of j, most significant first, and writes nothing when i is zero or
         * less. Example: u(5, 3) writes 1,0,1.
         */
        public final void u(long j, int i) {
            int i2 = i - 1;
            if (i2 < 0) {
                return;
            }
            int i3 = 0;
            while (true) {
                int i4 = i3 + 1;
                bit((int) ((j >> (i2 - i3)) & 1));
                if (i4 > i2) {
                    return;
                }
                i3 = i4;
            }
        }
    }

    private RpuDv() {
    }

    /** Inserts an emulation prevention byte (0x03) after two zero bytes when needed. */
    private final byte[] conEscapes(byte[] bArr) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bArr.length + 16);
        int i = 0;
        for (byte b : bArr) {
            int i2 = b & 255;
            // After two zeros, a byte from 0 to 3 gets a 0x03 in front of it and the zero count
            // restarts, so the output never has 00 00 followed by a byte of 3 or less. Example: 00
            // 00 01 becomes 00 00 03 01.
            if (i >= 2 && i2 <= 3) {
                byteArrayOutputStream.write(3);
                i = 0;
            }
            byteArrayOutputStream.write(i2);
            // Counts consecutive zero bytes; any non-zero byte resets the count.
            i = i2 == 0 ? i + 1 : 0;
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Rewrites the payload: one header flag is cleared, the next one is set, two optional
     * ranges are dropped, and the CRC and stop byte are recomputed.
     */
    private final byte[] convertir(byte[] bArr) {
        // Rejects input shorter than 8 bytes or whose first byte does not hold 62 in bits 1 to 6.
        // The first two bytes are kept verbatim in the output.
        if (bArr.length < 8 || ((bArr[0] >> 1) & 63) != 62) {
            return null;
        }
        // Unescaping starts at index 2, so the two leading bytes are excluded and index 0 here is
        // the first payload byte.
        byte[] sinEscapes = sinEscapes(bArr, 2);
        int length = sinEscapes.length - 1;
        // Walks back over trailing zero bytes to the last non-zero byte, which must be the 0x80
        // stop byte.
        if (length > 0) {
            while (sinEscapes[length] == 0) {
                if (length <= 0) {
                    break;
                }
                length--;
            }
        }
        // Requiring length of at least 6 leaves room for the four CRC bytes before the stop byte
        // and at least one byte between index 1 and crcEnd.
        if ((sinEscapes[length] & 255) != 128 || length < 6) {
            return null;
        }
        // The 0x80 stop byte is preceded by a big-endian 32-bit CRC.
        int crcEnd = length - 4;
        long storedCrc = ((sinEscapes[crcEnd] & 255L) << 24) | ((sinEscapes[length - 3] & 255L) << 16) | ((sinEscapes[length - 2] & 255L) << 8) | (sinEscapes[length - 1] & 255L);
        // The CRC covers bytes 1 up to crcEnd, so byte 0 (checked to be 25 below) is excluded.
        if (crc32(sinEscapes, 1, crcEnd) != storedCrc) {
            return null;
        }
        // Every later position, including the skip ranges and flag positions, is a bit offset into
        // sinEscapes.
        Lector lector = new Lector(sinEscapes);
        if (lector.u(8) != 25) {
            return null;
        }
        long type = lector.u(6);
        long format = lector.u(11);
        if (type != 2) {
            return null;
        }
        lector.u(4);
        lector.u(4);
        if (lector.u(1) != 1) {
            return null;
        }
        lector.u(1);
        if (lector.u(2) != 0) {
            return null;
        }
        // coefBits sets the width of every coefficient read later with u(coefBits).
        int coefBits = (int) lector.ue();
        lector.u(2);
        lector.u(1);
        // 1792 is 0x700, so bits 8 to 10 of the 11-bit format field must all be clear.
        if ((format & 1792) != 0) {
            return null;
        }
        // baseBits and extraBits set the widths of later fixed-size fields; only the low 8 bits of
        // the second code are kept before 8 is added.
        int baseBits = ((int) lector.ue()) + 8;
        int extraBits = ((int) (lector.ue() & 255)) + 8;
        lector.ue();
        lector.u(1);
        lector.u(3);
        // Records the offsets of two adjacent one-bit flags: the first is written as 0 and the
        // second as 1 in the output.
        int clearedFlagPos = lector.getP();
        lector.u(1);
        int setFlagPos = lector.getP();
        boolean omitRanges = lector.u(1) == 1;
        boolean hasExtension = lector.u(1) == 1;
        boolean shortForm = lector.u(1) == 1;
        Pair<Integer, Integer> firstSkip = new Pair<>(-1, -1);
        Pair<Integer, Integer> secondSkip = new Pair<>(-1, -1);
        // In the short form the table sections are absent, so both skip ranges stay (-1, -1) and
        // no bits are dropped.
        if (shortForm) {
            lector.ue();
        } else {
            lector.ue();
            lector.ue();
            lector.ue();
            // Each counts entry sizes two loops: counts[k]+2 baseBits fields here, and counts[k]+1
            // entries in the coefficient pass below.
            int[] counts = new int[3];
            for (int i3 = 0; i3 < 3; i3++) {
                counts[i3] = (int) lector.ue();
                int i4 = counts[i3] + 2;
                for (int i5 = 0; i5 < i4; i5++) {
                    lector.u(baseBits);
                }
            }
            long mode;
            // firstSkip spans the 3-bit mode and two baseBits fields, all omitted from the output.
            // Example: baseBits 12 gives a 27-bit range.
            if (!omitRanges) {
                int rangeStart = lector.getP();
                mode = lector.u(3);
                for (int i6 = 0; i6 < 2; i6++) {
                    lector.u(baseBits);
                }
                firstSkip = new Pair<>(Integer.valueOf(rangeStart), Integer.valueOf(lector.getP()));
            } else {
                mode = -1;
            }
            lector.ue();
            lector.ue();
            for (int i7 = 0; i7 < 3; i7++) {
                int i8 = counts[i7] + 1;
                for (int i9 = 0; i9 < i8; i9++) {
                    // Kind 0 reads order+2 coefficient pairs, and kind 1 reads one pair plus
                    // (order+1)*7 more; for example, order 2 gives 22 pairs. Any other kind, or
                    // kind 0 with order 0 followed by a 1 bit, returns null.
                    long kind = lector.ue();
                    if (kind == 0) {
                        long order = lector.ue();
                        if (order == 0 && lector.u(1) == 1) {
                            return null;
                        }
                        int i10 = (int) (order + 2);
                        for (int i11 = 0; i11 < i10; i11++) {
                            lector.se();
                            lector.u(coefBits);
                        }
                    } else {
                        if (kind != 1) {
                            return null;
                        }
                        long order = lector.u(2);
                        lector.se();
                        lector.u(coefBits);
                        int i12 = (int) ((order + 1) * 7);
                        for (int i13 = 0; i13 < i12; i13++) {
                            lector.se();
                            lector.u(coefBits);
                        }
                    }
                }
            }
            // secondSkip covers three groups, each of extraBits plus one coefficient pair, and two
            // extra pairs per group when mode is 0. mode is read only under the same omitRanges
            // guard.
            if (!omitRanges) {
                int rangeStart = lector.getP();
                for (int i14 = 0; i14 < 3; i14++) {
                    lector.u(extraBits);
                    lector.ue();
                    lector.u(coefBits);
                    if (mode == 0) {
                        lector.ue();
                        lector.u(coefBits);
                        lector.ue();
                        lector.u(coefBits);
                    }
                }
                secondSkip = new Pair<>(Integer.valueOf(rangeStart), Integer.valueOf(lector.getP()));
            }
        }
        int extensionEnd = -1;
        // The extension fields are read only to advance the position; their values are never used.
        if (hasExtension) {
            lector.ue();
            lector.ue();
            lector.ue();
            for (int i15 = 0; i15 < 9; i15++) {
                lector.u(16);
            }
            for (int i16 = 0; i16 < 3; i16++) {
                lector.u(32);
            }
            for (int i17 = 0; i17 < 9; i17++) {
                lector.u(16);
            }
            lector.u(16);
            lector.u(16);
            lector.u(16);
            lector.u(32);
            lector.u(5);
            lector.u(2);
            lector.u(2);
            lector.u(2);
            lector.u(12);
            lector.u(12);
            lector.u(10);
            // When the trailing count is positive, the bits up to the next byte boundary must be
            // zero. extensionEnd records that boundary, and the position is rewound so the header
            // copy stops before the padding.
            if (lector.ue() > 0) {
                int saved = lector.getP();
                while (lector.getP() % 8 != 0) {
                    if (lector.u(1) != 0) {
                        return null;
                    }
                }
                extensionEnd = lector.getP();
                lector.setP(saved);
            }
        }
        int headerEnd = lector.getP();
        // Without an aligned extension tail, nothing after the header is carried into the output.
        if (extensionEnd < 0) {
            // Everything after the header up to the CRC must be zero padding.
            for (int pos = lector.getP(); pos < crcEnd * 8; pos++) {
                if (lector.bit(pos) != 0) {
                    return null;
                }
            }
        }
        // Copies header bits one at a time. When a skip range's start is reached it jumps to the
        // range's end, and it substitutes the two flag bits. A (-1, -1) range never matches
        // because positions start at 0.
        Escritor escritor = new Escritor();
        int i19 = 0;
        while (i19 < headerEnd) {
            if (i19 == firstSkip.getFirst().intValue()) {
                i19 = firstSkip.getSecond().intValue();
                continue;
            }
            if (i19 == secondSkip.getFirst().intValue()) {
                i19 = secondSkip.getSecond().intValue();
                continue;
            }
            if (i19 == clearedFlagPos) {
                escritor.bit(0);
            } else if (i19 == setFlagPos) {
                escritor.bit(1);
            } else {
                escritor.bit(lector.bit(i19));
            }
            i19++;
        }
        // Removing the skip ranges shifts the bit length, so the copy is padded with zeros back to
        // a byte boundary.
        escritor.alinear();
        // The tail from extensionEnd / 8 up to crcEnd is already byte-aligned and is appended
        // unchanged.
        byte[] plus = ArraysKt.plus(escritor.bytes(), extensionEnd >= 0 ? ArraysKt.copyOfRange(sinEscapes, extensionEnd / 8, crcEnd) : new byte[0]);
        // The new CRC starts at index 1, the same range that the input check covers.
        long crc32 = crc32(plus, 1, plus.length);
        Escritor escritor2 = new Escritor();
        escritor2.u(crc32, 32);
        escritor2.u(128L, 8);
        // The result is the two original leading bytes followed by the escaped payload, its CRC
        // and the 0x80 stop byte.
        return ArraysKt.plus(new byte[]{bArr[0], bArr[1]}, conEscapes(ArraysKt.plus(plus, escritor2.bytes())));
    }

    /** Removes emulation prevention bytes (0x03 after two zero bytes), starting at index {@code i}. */
    private final byte[] sinEscapes(byte[] bArr, int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bArr.length);
        int length = bArr.length;
        int i2 = 0;
        while (i < length) {
            int i4 = bArr[i] & 255;
            // A 0x03 that follows two or more zeros is dropped and resets the zero count. Other
            // bytes are copied, with zeros adding to the count and non-zeros resetting it.
            // Example: 00 00 03 01 becomes 00 00 01.
            if (!(i2 >= 2 && i4 == 3)) {
                byteArrayOutputStream.write(i4);
                if (i4 == 0) {
                    i2++;
                    i++;
                    continue;
                }
            }
            i2 = 0;
            i++;
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns null instead of throwing when convertir fails, including on reads past the end of
     * the payload.
     */
    public final byte[] a81(byte[] rpu) {
        try {
            return convertir(rpu);
        } catch (Exception unused) {
            return null;
        }
    }

    /** Reads bits most significant first from a byte array. */
    public static final class Lector {
        private final byte[] data;
        /**
         * Offset of the next bit to read; setP lets a caller rewind it.
         */
        private int position;
        /**
         * Length of data in bits, the limit that u checks.
         */
        private final int total;

        public Lector(byte[] data) {
            this.data = data;
            this.total = data.length * 8;
        }

        /**
         * Reads any bit by absolute offset without moving position or checking total. Bit 0 is the
         * top bit of byte 0.
         */
        public final int bit(int i) {
            byte b;
            b = this.data[i >>> 3];
            return (b >> (7 - (i & 7))) & 1;
        }

        public final byte[] getD() {
            return this.data;
        }

        public final int getP() {
            return this.position;
        }

        /**
         * Reads i bits from position into a long, most significant first, and throws once position
         * reaches total. Example: bits 1,0,1 give 5.
         */
        public final long u(int i) {
            long j = 0;
            for (int i2 = 0; i2 < i; i2++) {
                int i3 = this.position;
                if (i3 >= this.total) {
                    throw new IllegalStateException("corta");
                }
                j = (j << 1) | bit(i3);
                this.position++;
            }
            return j;
        }

        /** Signed Exp-Golomb code. */
        public final long se() {
            long ue = ue();
            // Maps ue values 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
            return (ue & 1) == 1 ? (ue + 1) / 2 : -(ue / 2);
        }

        /** Unsigned Exp-Golomb code. */
        public final long ue() {
            // Counts up to 32 leading zero bits, then reads that many suffix bits and returns 2^n
            // - 1 + suffix. Example: 00101 has n=2 and suffix 01, giving 4.
            int i = 0;
            while (u(1) == 0) {
                i++;
                if (i > 32) {
                    throw new IllegalStateException("ue");
                }
            }
            long j = 1;
            return ((j << i) - j) + u(i);
        }

        public final void setP(int i) {
            this.position = i;
        }
    }

    /** CRC-32 with polynomial 0x04C11DB7, initial value 0xFFFFFFFF and no final XOR. */
    public final long crc32(byte[] b, int i, int i2) {
        // Feeds each byte from index i up to but not including i2 into the top of the register and
        // shifts eight times. The mask keeps the register within 32 bits of the long.
        long j = 4294967295L;
        int i3 = i;
        while (true) {
            if (!(i3 < i2)) {
                return j;
            }
            int i4 = i3 + 1;
            j ^= (b[i3] & 255L) << 24;
            for (int i5 = 0; i5 < 8; i5++) {
                long j2 = j << 1;
                j = (j & 2147483648L) != 0 ? (j2 ^ 79764919) & 4294967295L : j2 & 4294967295L;
            }
            i3 = i4;
        }
    }
}
