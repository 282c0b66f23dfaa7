// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;

public abstract class BaseRenderer implements Renderer, RendererCapabilities {
    private final int trackType;
    private int state = STATE_DISABLED;
    private SampleStream stream;
    private Format[] streamFormats;
    private long streamOffsetUs;
    private RendererConfiguration configuration;

    public BaseRenderer(int trackType) { this.trackType = trackType; }

    @Override public final int getTrackType() { return trackType; }
    @Override public final RendererCapabilities getCapabilities() { return this; }
    @Override public final int getState() { return state; }

    @Override
    public final void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream, long positionUs,
            boolean joining, boolean mayRenderStartOfStream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        // The lifecycle methods here check no state, while media3 throws IllegalStateException
        // unless the renderer is disabled before enable, enabled before start and disable, and
        // started before stop.
        this.configuration = configuration;
        state = STATE_ENABLED;
        onEnabled(joining, mayRenderStartOfStream);
        replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId);
        onPositionReset(positionUs, joining);
    }

    @Override
    public final void start() throws ExoPlaybackException {
        state = STATE_STARTED;
        onStarted();
    }

    @Override
    public final void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        this.stream = stream;
        this.streamFormats = formats;
        this.streamOffsetUs = offsetUs;
        onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    public final void resetPosition(long positionUs) throws ExoPlaybackException { onPositionReset(positionUs, false); }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {}

    @Override
    public final void stop() {
        if (state == STATE_STARTED) state = STATE_ENABLED;
        onStopped();
    }

    @Override
    public final void disable() {
        state = STATE_DISABLED;
        stream = null;
        streamFormats = null;
        onDisabled();
    }

    @Override
    public final void reset() { onReset(); }

    protected final SampleStream getStream() { return stream; }
    protected final Format[] getStreamFormats() { return streamFormats; }
    protected final long getStreamOffsetUs() { return streamOffsetUs; }
    protected final RendererConfiguration getConfiguration() { return configuration; }

    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {}
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {}
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {}
    protected void onStarted() throws ExoPlaybackException {}
    protected void onStopped() {}
    protected void onDisabled() {}
    protected void onReset() {}
}
