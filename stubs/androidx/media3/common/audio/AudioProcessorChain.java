// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.audio;

public interface AudioProcessorChain {
    AudioProcessor[] getAudioProcessors();
    default long getMediaDuration(long playoutDuration) { return playoutDuration; }
    default long getSkippedOutputFrameCount() { return 0; }
}
