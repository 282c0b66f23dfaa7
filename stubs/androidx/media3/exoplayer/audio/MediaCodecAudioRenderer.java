// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import java.util.List;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {
    private final AudioSink audioSink;

    /**
     * Context, handler and listener are ignored here, so no events reach the listener as they
     * would in Media3.
     */
    public MediaCodecAudioRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler,
            AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO, codecAdapterFactory, mediaCodecSelector, enableDecoderFallback, 44100);
        this.audioSink = audioSink;
    }

    @Override
    public String getName() { return "MediaCodecAudioRenderer"; }

    @Override
    protected int supportsFormat(MediaCodecSelector selector, Format format) throws MediaCodecUtil.DecoderQueryException {
        if (!MimeTypes.isAudio(format.sampleMimeType)) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        if (audioSink.getFormatSupport(format) == AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY) {
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        }
        return soporteCon(selector, format);
    }

    @Override
    protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector selector, Format format, boolean requiresSecureDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        return selector.getDecoderInfos(format.sampleMimeType, requiresSecureDecoder, false);
    }

    /**
     * Media3 also requires the codec output to have ended.
     */
    @Override
    public boolean isEnded() { return audioSink.isEnded(); }
}
