// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;

public class ForwardingRenderer implements Renderer {
    private final Renderer renderer;

    public ForwardingRenderer(Renderer renderer) { this.renderer = renderer; }

    @Override public String getName() { return renderer.getName(); }
    @Override public int getTrackType() { return renderer.getTrackType(); }
    @Override public RendererCapabilities getCapabilities() { return renderer.getCapabilities(); }
    @Override public int getState() { return renderer.getState(); }

    @Override
    public void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream, long positionUs,
            boolean joining, boolean mayRenderStartOfStream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        renderer.enable(configuration, formats, stream, positionUs, joining, mayRenderStartOfStream, startPositionUs,
                offsetUs, mediaPeriodId);
    }

    @Override public void start() throws ExoPlaybackException { renderer.start(); }

    @Override
    public void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        renderer.replaceStream(formats, stream, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override public void resetPosition(long positionUs) throws ExoPlaybackException { renderer.resetPosition(positionUs); }

    @Override
    public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {
        renderer.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        renderer.render(positionUs, elapsedRealtimeUs);
    }

    @Override public boolean isReady() { return renderer.isReady(); }
    @Override public boolean isEnded() { return renderer.isEnded(); }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        renderer.handleMessage(messageType, message);
    }

    @Override public void stop() { renderer.stop(); }
    @Override public void disable() { renderer.disable(); }
    @Override public void reset() { renderer.reset(); }
    @Override public void release() { renderer.release(); }
}
