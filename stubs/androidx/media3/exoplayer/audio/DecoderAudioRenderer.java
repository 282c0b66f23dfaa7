// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.audio;

import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;

/** Renderizador de audio con un descodificador propio que escribe el PCM en la salida. */
public abstract class DecoderAudioRenderer<
        T extends Decoder<DecoderInputBuffer, ? extends SimpleDecoderOutputBuffer, ? extends DecoderException>>
        extends BaseRenderer {
    private final AudioSink audioSink;

    public DecoderAudioRenderer() { this(null, null); }

    public DecoderAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioProcessor... audioProcessors) {
        this(eventHandler, eventListener, new DefaultAudioSink.Builder(null).setAudioProcessors(audioProcessors).build());
    }

    public DecoderAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO);
        this.audioSink = audioSink;
    }

    @Override
    public final int supportsFormat(Format format) {
        if (!MimeTypes.isAudio(format.sampleMimeType)) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        return RendererCapabilities.create(supportsFormatInternal(format));
    }

    protected abstract int supportsFormatInternal(Format format);

    protected abstract T createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException;

    protected abstract Format getOutputFormat(T decoder);

    protected final boolean sinkSupportsFormat(Format format) { return audioSink.supportsFormat(format); }

    protected final int getSinkFormatSupport(Format format) { return audioSink.getFormatSupport(format); }

    protected void enableMayRenderStartOfStream() {}

    /**
     * Empty in this stub, so no decoder is made and nothing reaches the sink, whereas Media3
     * decodes input here and writes the output to the sink.
     */
    @Override public void render(long positionUs, long elapsedRealtimeUs) {}
    /**
     * Media3 also counts a ready source or pending decoder output here, not only the sink's
     * pending data.
     */
    @Override public boolean isReady() { return audioSink.hasPendingData(); }
    @Override public boolean isEnded() { return audioSink.isEnded(); }
}
