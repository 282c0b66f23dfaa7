// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.text;

import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;

public final class TextRenderer extends BaseRenderer {
    private final TextOutput output;
    private final SubtitleDecoderFactory decoderFactory;
    private boolean legacyDecodingEnabled;

    public TextRenderer(TextOutput output, Looper outputLooper) { this(output, outputLooper, SubtitleDecoderFactory.DEFAULT); }

    public TextRenderer(TextOutput output, Looper outputLooper, SubtitleDecoderFactory decoderFactory) {
        super(C.TRACK_TYPE_TEXT);
        this.output = output;
        this.decoderFactory = decoderFactory;
    }

    public void experimentalSetLegacyDecodingEnabled(boolean legacyDecodingEnabled) {
        this.legacyDecodingEnabled = legacyDecodingEnabled;
    }

    @Override
    public String getName() { return "TextRenderer"; }

    @Override
    public int supportsFormat(Format format) {
        // Only the legacy decoder path can give FORMAT_HANDLED; media3 also handles cue samples
        // already parsed during extraction.
        if (legacyDecodingEnabled && decoderFactory.supportsFormat(format)) return RendererCapabilities.create(C.FORMAT_HANDLED);
        return RendererCapabilities.create(MimeTypes.isText(format.sampleMimeType) ? C.FORMAT_UNSUPPORTED_SUBTYPE : C.FORMAT_UNSUPPORTED_TYPE);
    }

    /**
     * Never sends any cues to the output.
     */
    @Override public void render(long positionUs, long elapsedRealtimeUs) {}
    @Override public boolean isReady() { return true; }
    @Override public boolean isEnded() { return false; }
}
