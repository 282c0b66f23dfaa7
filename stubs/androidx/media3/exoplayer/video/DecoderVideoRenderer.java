// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.video;

import android.os.Handler;
import android.view.Surface;
import androidx.media3.common.Format;
import androidx.media3.common.C;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;

/** Renderizador de vídeo con un descodificador propio que pinta en la superficie. */
public abstract class DecoderVideoRenderer extends BaseRenderer {
    private final long allowedJoiningTimeMs;
    private final int maxDroppedFramesToNotify;
    private Object output;

    protected DecoderVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        // eventHandler and eventListener are dropped, so no video events are reported, unlike
        // media3.
        super(C.TRACK_TYPE_VIDEO);
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
    }

    protected abstract Decoder<DecoderInputBuffer, ? extends VideoDecoderOutputBuffer, ? extends DecoderException>
            createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException;

    protected abstract void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
            throws DecoderException;

    protected abstract void setDecoderOutputMode(int outputMode);

    protected DecoderReuseEvaluation canReuseDecoder(String decoderName, Format oldFormat, Format newFormat) {
        return new DecoderReuseEvaluation(decoderName, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_NO,
                DecoderReuseEvaluation.DISCARD_REASON_REUSE_NOT_IMPLEMENTED);
    }

    protected void onQueueInputBuffer(DecoderInputBuffer buffer) {}

    protected boolean shouldDropOutputBuffer(long earlyUs, long elapsedRealtimeUs) { return earlyUs < -30_000; }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VIDEO_OUTPUT) {
            output = message;
            // Only a Surface selects YUV mode; media3 also does so for a
            // VideoDecoderOutputBufferRenderer and passes other message types to the base class.
            setDecoderOutputMode(message instanceof Surface ? C.VIDEO_OUTPUT_MODE_SURFACE_YUV : C.VIDEO_OUTPUT_MODE_NONE);
        }
    }

    /**
     * Nothing is decoded or drawn here.
     */
    @Override public void render(long positionUs, long elapsedRealtimeUs) {}
    @Override public boolean isReady() { return false; }
    @Override public boolean isEnded() { return false; }
}
