// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;

public interface Renderer {
    int MSG_SET_VIDEO_OUTPUT = 1;
    int MSG_SET_VOLUME = 2;
    int MSG_SET_AUDIO_ATTRIBUTES = 3;
    int STATE_DISABLED = 0;
    int STATE_ENABLED = 1;
    int STATE_STARTED = 2;

    String getName();
    int getTrackType();
    RendererCapabilities getCapabilities();
    int getState();
    void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream, long positionUs,
            boolean joining, boolean mayRenderStartOfStream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException;
    void start() throws ExoPlaybackException;
    void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException;
    void resetPosition(long positionUs) throws ExoPlaybackException;
    default void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {}
    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;
    boolean isReady();
    boolean isEnded();
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    void stop();
    void disable();
    void reset();
    default void release() {}
}
