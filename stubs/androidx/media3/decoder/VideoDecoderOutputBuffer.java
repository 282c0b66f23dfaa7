// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

import androidx.media3.common.Format;
import java.nio.ByteBuffer;

public class VideoDecoderOutputBuffer extends DecoderOutputBuffer {
    private final Owner<VideoDecoderOutputBuffer> owner;
    public long decoderPrivate;
    public int mode;
    public ByteBuffer data;
    public int width;
    public int height;
    public Format format;
    public ByteBuffer[] yuvPlanes;
    public int[] yuvStrides;
    public int colorspace;
    public ByteBuffer supplementalData;

    public VideoDecoderOutputBuffer(Owner<VideoDecoderOutputBuffer> owner) { this.owner = owner; }

    public void init(long timeUs, int mode, ByteBuffer supplementalData) {
        this.timeUs = timeUs;
        this.mode = mode;
        this.supplementalData = supplementalData;
    }

    public static boolean isSafeToMultiply(int a, int b) { return a >= 0 && b >= 0 && (b == 0 || a < Integer.MAX_VALUE / b); }

    @Override
    public void release() { owner.releaseOutputBuffer(this); }
}
