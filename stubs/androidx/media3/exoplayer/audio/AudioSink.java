// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;

public interface AudioSink {
    int SINK_FORMAT_SUPPORTED_DIRECTLY = 2;
    int SINK_FORMAT_SUPPORTED_WITH_TRANSCODING = 1;
    int SINK_FORMAT_UNSUPPORTED = 0;
    long CURRENT_POSITION_NOT_SET = Long.MIN_VALUE;

    final class ConfigurationException extends Exception {
        public final Format format;

        public ConfigurationException(Throwable cause, Format format) {
            super(cause);
            this.format = format;
        }

        public ConfigurationException(String message, Format format) {
            super(message);
            this.format = format;
        }
    }

    final class InitializationException extends Exception {
        public final int audioTrackState;
        public final boolean isRecoverable;
        public final Format format;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize,
                Format format, boolean isRecoverable, Exception cause) {
            super("AudioTrack init failed " + audioTrackState + " Config(" + sampleRate + ", " + channelConfig + ", "
                    + bufferSize + ")", cause);
            this.audioTrackState = audioTrackState;
            this.isRecoverable = isRecoverable;
            this.format = format;
        }
    }

    final class WriteException extends Exception {
        public final int errorCode;
        public final boolean isRecoverable;
        public final Format format;

        public WriteException(int errorCode, Format format, boolean isRecoverable) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
            this.isRecoverable = isRecoverable;
            this.format = format;
        }
    }

    boolean supportsFormat(Format format);
    int getFormatSupport(Format format);
    long getCurrentPositionUs(boolean sourceEnded);
    void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException;
    void play();
    void handleDiscontinuity();
    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException;
    void playToEndOfStream() throws WriteException;
    boolean isEnded();
    boolean hasPendingData();
    void setAudioAttributes(AudioAttributes audioAttributes);
    void setVolume(float volume);
    void pause();
    void flush();
    void reset();
    void release();
}
