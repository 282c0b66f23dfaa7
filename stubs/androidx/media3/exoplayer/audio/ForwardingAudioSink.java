// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import java.nio.ByteBuffer;

public class ForwardingAudioSink implements AudioSink {
    private final AudioSink sink;

    public ForwardingAudioSink(AudioSink sink) { this.sink = sink; }

    @Override public boolean supportsFormat(Format format) { return sink.supportsFormat(format); }
    @Override public int getFormatSupport(Format format) { return sink.getFormatSupport(format); }
    @Override public long getCurrentPositionUs(boolean sourceEnded) { return sink.getCurrentPositionUs(sourceEnded); }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        sink.configure(inputFormat, specifiedBufferSize, outputChannels);
    }

    @Override public void play() { sink.play(); }
    @Override public void handleDiscontinuity() { sink.handleDiscontinuity(); }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException {
        return sink.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
    }

    @Override public void playToEndOfStream() throws WriteException { sink.playToEndOfStream(); }
    @Override public boolean isEnded() { return sink.isEnded(); }
    @Override public boolean hasPendingData() { return sink.hasPendingData(); }
    @Override public void setAudioAttributes(AudioAttributes audioAttributes) { sink.setAudioAttributes(audioAttributes); }
    @Override public void setVolume(float volume) { sink.setVolume(volume); }
    @Override public void pause() { sink.pause(); }
    @Override public void flush() { sink.flush(); }
    @Override public void reset() { sink.reset(); }
    @Override public void release() { sink.release(); }
}
