// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

import android.view.Surface;
import android.view.SurfaceView;
import androidx.media3.common.text.CueGroup;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3;
    int PLAY_WHEN_READY_CHANGE_REASON_REMOTE = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_TRACKS_CHANGED = 2;
    int EVENT_IS_LOADING_CHANGED = 3;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_VIDEO_SIZE_CHANGED = 25;
    int EVENT_RENDERED_FIRST_FRAME = 26;
    int EVENT_CUES = 27;

    /** Los cambios de un mismo paso, para onEvents. */
    final class Events {
        private final java.util.List<Integer> eventos;

        /**
         * Media3 builds this from its FlagSet, which holds each event once. This stub wraps a
         * plain list, so a repeated event counts twice in size and get.
         */
        public Events(java.util.List<Integer> eventos) { this.eventos = eventos; }

        public boolean contains(int event) { return eventos.contains(event); }

        public boolean containsAny(int... events) {
            for (int e : events) if (contains(e)) return true;
            return false;
        }

        public int size() { return eventos.size(); }
        public int get(int index) { return eventos.get(index); }
    }

    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onIsLoadingChanged(boolean isLoading) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onPlayerErrorChanged(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onRenderedFirstFrame() {}
        default void onCues(CueGroup cueGroup) {}
        default void onVolumeChanged(float volume) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    MediaItem getCurrentMediaItem();
    void prepare();
    void play();
    void pause();
    void stop();
    void release();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    int getPlaybackState();
    boolean isPlaying();
    boolean isLoading();
    PlaybackException getPlayerError();
    void seekTo(long positionMs);
    void seekToDefaultPosition();
    long getCurrentPosition();
    long getContentPosition();
    long getBufferedPosition();
    long getDuration();
    boolean isCurrentMediaItemDynamic();
    boolean isCurrentMediaItemSeekable();
    boolean isCurrentMediaItemLive();
    Timeline getCurrentTimeline();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    void setPlaybackSpeed(float speed);
    float getVolume();
    void setVolume(float volume);
    VideoSize getVideoSize();
    AudioAttributes getAudioAttributes();
    CueGroup getCurrentCues();
    void setVideoSurface(Surface surface);
    void setVideoSurfaceView(SurfaceView surfaceView);
    void clearVideoSurface();
}
