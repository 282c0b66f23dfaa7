// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.upstream.Allocator;

public interface LoadControl {
    final class Parameters {
        public final long playbackPositionUs;
        public final long bufferedDurationUs;
        public final float playbackSpeed;
        public final boolean playWhenReady;
        public final boolean rebuffering;
        public final long targetLiveOffsetUs;

        public Parameters(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed, boolean playWhenReady,
                boolean rebuffering, long targetLiveOffsetUs) {
            this.playbackPositionUs = playbackPositionUs;
            this.bufferedDurationUs = bufferedDurationUs;
            this.playbackSpeed = playbackSpeed;
            this.playWhenReady = playWhenReady;
            this.rebuffering = rebuffering;
            this.targetLiveOffsetUs = targetLiveOffsetUs;
        }
    }

    Allocator getAllocator();
    boolean shouldContinueLoading(Parameters parameters);
    boolean shouldStartPlayback(Parameters parameters);
    default void onPrepared() {}
    default void onStopped() {}
    default void onReleased() {}
}
