// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This stub has no cryptoInfo field, so an encrypted buffer carries no decryption data, unlike
 * media3.
 */
public class DecoderInputBuffer extends Buffer {
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    public Format format;
    public ByteBuffer data;
    public boolean waitingForKeys;
    public long timeUs;
    public ByteBuffer supplementalData;
    private final int bufferReplacementMode;
    private final int paddingSize;

    public DecoderInputBuffer(int bufferReplacementMode) { this(bufferReplacementMode, 0); }

    public DecoderInputBuffer(int bufferReplacementMode, int paddingSize) {
        this.bufferReplacementMode = bufferReplacementMode;
        this.paddingSize = paddingSize;
    }

    /** Deja sitio para escribir length bytes más, agrandando data si hace falta. */
    public void ensureSpaceForWrite(int length) {
        length += paddingSize;
        if (data == null) {
            data = nuevo(length);
            return;
        }
        int capacidad = data.capacity();
        int posicion = data.position();
        int hace = posicion + length;
        if (capacidad >= hace) {
            data.limit(capacidad);
            return;
        }
        ByteBuffer nuevo = nuevo(hace);
        nuevo.order(data.order());
        if (posicion > 0) {
            data.flip();
            nuevo.put(data);
        }
        data = nuevo;
    }

    private ByteBuffer nuevo(int capacidad) {
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_NORMAL) return ByteBuffer.allocate(capacidad);
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) {
            return ByteBuffer.allocateDirect(capacidad).order(ByteOrder.nativeOrder());
        }
        int actual = data == null ? 0 : data.capacity();
        throw new IllegalStateException("Buffer too small (" + actual + " < " + capacidad + ")");
    }

    public final boolean isEncrypted() { return getFlag(C.BUFFER_FLAG_ENCRYPTED); }

    public final void flip() {
        if (data != null) data.flip();
        if (supplementalData != null) supplementalData.flip();
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) data.clear();
        if (supplementalData != null) supplementalData.clear();
        waitingForKeys = false;
    }
}
