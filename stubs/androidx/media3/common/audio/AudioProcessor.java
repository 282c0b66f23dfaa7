// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.audio;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);
        public final int sampleRate;
        public final int channelCount;
        public final int encoding;
        public final int bytesPerFrame;

        public AudioFormat(Format format) { this(format.sampleRate, format.channelCount, format.pcmEncoding); }

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
            // Only 8-bit, 16-bit and float PCM get a frame size here; media3 also sizes 24- and
            // 32-bit integer PCM, which get NO_VALUE in this stub.
            int bytes = encoding == C.ENCODING_PCM_16BIT ? 2 : encoding == C.ENCODING_PCM_FLOAT ? 4
                    : encoding == C.ENCODING_PCM_8BIT ? 1 : Format.NO_VALUE;
            this.bytesPerFrame = bytes == Format.NO_VALUE ? Format.NO_VALUE : bytes * channelCount;
        }

        @Override public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public final AudioFormat inputAudioFormat;

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat);
            this.inputAudioFormat = inputAudioFormat;
        }
    }

    default long getDurationAfterProcessorApplied(long durationUs) { return durationUs; }
    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;
    boolean isActive();
    void queueInput(ByteBuffer inputBuffer);
    void queueEndOfStream();
    ByteBuffer getOutput();
    boolean isEnded();
    void flush();
    void reset();
}
