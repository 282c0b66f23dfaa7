// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SimpleDecoderOutputBuffer extends DecoderOutputBuffer {
    private final Owner<SimpleDecoderOutputBuffer> owner;
    public ByteBuffer data;

    public SimpleDecoderOutputBuffer(Owner<SimpleDecoderOutputBuffer> owner) { this.owner = owner; }

    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        data.position(0);
        data.limit(size);
        return data;
    }

    /**
     * This copies only the bytes before the current position, while media3 copies up to the limit
     * and restores the position.
     */
    public ByteBuffer grow(int newSize) {
        ByteBuffer mas = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder());
        data.flip();
        mas.put(data);
        data = mas;
        return data;
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) data.clear();
    }

    @Override
    public void release() { owner.releaseOutputBuffer(this); }
}
