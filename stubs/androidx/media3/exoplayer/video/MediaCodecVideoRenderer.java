// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.video;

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

public class MediaCodecVideoRenderer extends MediaCodecRenderer {
    public static final class Builder {
        private final Context context;
        private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
        private MediaCodecAdapter.Factory codecAdapterFactory = MediaCodecAdapter.Factory.DEFAULT;
        private long allowedJoiningTimeMs;
        private boolean enableDecoderFallback;
        private Handler eventHandler;
        private VideoRendererEventListener eventListener;
        private int maxDroppedFramesToNotify;

        public Builder(Context context) { this.context = context; }
        public Builder setMediaCodecSelector(MediaCodecSelector selector) { this.mediaCodecSelector = selector; return this; }
        public Builder setCodecAdapterFactory(MediaCodecAdapter.Factory factory) { this.codecAdapterFactory = factory; return this; }
        public Builder setAllowedJoiningTimeMs(long ms) { this.allowedJoiningTimeMs = ms; return this; }
        public Builder setEnableDecoderFallback(boolean enable) { this.enableDecoderFallback = enable; return this; }
        public Builder setEventHandler(Handler handler) { this.eventHandler = handler; return this; }
        public Builder setEventListener(VideoRendererEventListener listener) { this.eventListener = listener; return this; }
        public Builder setMaxDroppedFramesToNotify(int max) { this.maxDroppedFramesToNotify = max; return this; }
        public MediaCodecVideoRenderer build() { return new MediaCodecVideoRenderer(this); }
    }

    protected MediaCodecVideoRenderer(Builder builder) {
        // Context, joining time, event handler, listener and dropped-frame limit set on the
        // Builder are ignored, unlike media3.
        super(C.TRACK_TYPE_VIDEO, builder.codecAdapterFactory, builder.mediaCodecSelector, builder.enableDecoderFallback, 30);
    }

    @Override
    public String getName() { return "MediaCodecVideoRenderer"; }

    @Override
    protected int supportsFormat(MediaCodecSelector selector, Format format) throws MediaCodecUtil.DecoderQueryException {
        // Reports no tunneling, adaptive or DRM support flags, unlike media3.
        if (!MimeTypes.isVideo(format.sampleMimeType)) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        return soporteCon(selector, format);
    }

    @Override
    protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector selector, Format format, boolean requiresSecureDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        // Asks only for the sample MIME type, without media3's alternative Dolby Vision type or
        // sorting by format support.
        return selector.getDecoderInfos(format.sampleMimeType, requiresSecureDecoder, false);
    }
}
