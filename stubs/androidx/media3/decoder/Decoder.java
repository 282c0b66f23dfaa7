// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

public interface Decoder<I, O, E extends DecoderException> {
    String getName();
    I dequeueInputBuffer() throws E;
    void queueInputBuffer(I inputBuffer) throws E;
    O dequeueOutputBuffer() throws E;
    void flush();
    void release();
    default void setOutputStartTimeUs(long outputStartTimeUs) {}
}
