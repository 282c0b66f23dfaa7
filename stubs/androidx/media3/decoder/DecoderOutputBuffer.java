// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

public abstract class DecoderOutputBuffer extends Buffer {
    public interface Owner<S extends DecoderOutputBuffer> {
        void releaseOutputBuffer(S outputBuffer);
    }

    public long timeUs;
    public int skippedOutputBufferCount;
    public boolean shouldBeSkipped;

    @Override
    public void clear() {
        super.clear();
        timeUs = 0;
        skippedOutputBufferCount = 0;
        shouldBeSkipped = false;
    }

    public abstract void release();
}
