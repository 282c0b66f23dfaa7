// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

public final class FfmpegAudioRenderer extends DecoderAudioRenderer<FfmpegAudioDecoder> {
    public FfmpegAudioRenderer() { this(null, null); }

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioProcessor... audioProcessors) {
        super(eventHandler, eventListener, audioProcessors);
    }

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() { return "FfmpegAudioRenderer"; }

    @Override
    protected int supportsFormatInternal(Format format) {
        // This always returns FORMAT_UNSUPPORTED_TYPE, because the stub FfmpegLibrary reports no
        // library and no supported MIME types.
        if (!FfmpegLibrary.isAvailable() || !FfmpegLibrary.supportsFormat(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
        return sinkSupportsFormat(Util.getPcmFormat(C.ENCODING_PCM_16BIT, format.channelCount, format.sampleRate))
                ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
    }

    @Override
    protected FfmpegAudioDecoder createDecoder(Format format, CryptoConfig cryptoConfig) throws FfmpegDecoderException {
        // The input size is fixed at 5760 and float output is always off, whereas media3 uses
        // format.maxInputSize when it is set.
        return new FfmpegAudioDecoder(format, 16, 16, 5760, false);
    }

    @Override
    protected Format getOutputFormat(FfmpegAudioDecoder decoder) {
        return Util.getPcmFormat(decoder.getEncoding(), decoder.getChannelCount(), decoder.getSampleRate());
    }
}
