// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessorChain;
import java.nio.ByteBuffer;

/**
 * Salida de sonido sin dispositivo: acepta PCM, lo pasa por la cadena de procesadores y lleva la
 * cuenta del tiempo escrito. Lo codificado (paso directo) no lo acepta.
 */
public final class DefaultAudioSink implements AudioSink {
    public static final class DefaultAudioProcessorChain implements AudioProcessorChain {
        private final AudioProcessor[] audioProcessors;

        public DefaultAudioProcessorChain(AudioProcessor... audioProcessors) { this.audioProcessors = audioProcessors; }

        @Override
        public AudioProcessor[] getAudioProcessors() { return audioProcessors; }
    }

    public static final class Builder {
        private final Context context;
        private boolean enableFloatOutput;
        private boolean enableAudioTrackPlaybackParams;
        private AudioProcessorChain audioProcessorChain = new DefaultAudioProcessorChain();

        public Builder(Context context) { this.context = context; }
        public Builder setEnableFloatOutput(boolean enable) { this.enableFloatOutput = enable; return this; }
        public Builder setEnableAudioTrackPlaybackParams(boolean enable) { this.enableAudioTrackPlaybackParams = enable; return this; }
        public Builder setAudioProcessorChain(AudioProcessorChain chain) { this.audioProcessorChain = chain; return this; }
        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) { return setAudioProcessorChain(new DefaultAudioProcessorChain(audioProcessors)); }
        public DefaultAudioSink build() { return new DefaultAudioSink(this); }
    }

    private final AudioProcessorChain cadena;
    private AudioProcessor.AudioFormat formato = AudioProcessor.AudioFormat.NOT_SET;
    private long escritoUs;
    private long inicioUs = CURRENT_POSITION_NOT_SET;
    private boolean sonando;
    private boolean terminado;

    private DefaultAudioSink(Builder b) { cadena = b.audioProcessorChain; }

    @Override
    public boolean supportsFormat(Format format) { return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED; }

    @Override
    public int getFormatSupport(Format format) {
        if (!MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)) return SINK_FORMAT_UNSUPPORTED;
        // Float PCM counts as direct here even when setEnableFloatOutput was never set, unlike
        // Media3, which needs that flag.
        return format.pcmEncoding == C.ENCODING_PCM_16BIT || format.pcmEncoding == C.ENCODING_PCM_FLOAT
                ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_SUPPORTED_WITH_TRANSCODING;
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        // Here the position is the first buffer's timestamp plus the time written, whether or not
        // play was called; Media3 reads it from the playing AudioTrack, so pausing stops it.
        return inicioUs == CURRENT_POSITION_NOT_SET ? CURRENT_POSITION_NOT_SET : inicioUs + escritoUs;
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        if (!supportsFormat(inputFormat)) throw new ConfigurationException("Invalid format", inputFormat);
        AudioProcessor.AudioFormat f = new AudioProcessor.AudioFormat(inputFormat);
        try {
            for (AudioProcessor p : cadena.getAudioProcessors()) {
                AudioProcessor.AudioFormat salida = p.configure(f);
                p.flush();
                if (p.isActive()) f = salida;
            }
        } catch (AudioProcessor.UnhandledAudioFormatException e) {
            throw new ConfigurationException(e, inputFormat);
        }
        formato = f;
        flush();
    }

    @Override public void play() { sonando = true; }
    @Override public void handleDiscontinuity() {}

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        if (inicioUs == CURRENT_POSITION_NOT_SET) inicioUs = presentationTimeUs;
        ByteBuffer datos = buffer;
        for (AudioProcessor p : cadena.getAudioProcessors()) {
            if (!p.isActive()) continue;
            p.queueInput(datos);
            datos = p.getOutput();
        }
        if (formato.bytesPerFrame > 0 && formato.sampleRate > 0) {
            escritoUs += datos.remaining() / formato.bytesPerFrame * 1_000_000L / formato.sampleRate;
        }
        datos.position(datos.limit());
        buffer.position(buffer.limit());
        // Every buffer is taken whole and true is returned, whereas Media3 may return false and
        // keep data while its track is full.
        return true;
    }

    @Override public void playToEndOfStream() { terminado = true; }
    @Override public boolean isEnded() { return terminado; }
    /**
     * Always false here, where Media3 reports audio that was written but not yet played.
     */
    @Override public boolean hasPendingData() { return false; }
    @Override public void setAudioAttributes(AudioAttributes audioAttributes) {}
    @Override public void setVolume(float volume) {}
    @Override public void pause() { sonando = false; }

    @Override
    public void flush() {
        escritoUs = 0;
        inicioUs = CURRENT_POSITION_NOT_SET;
        terminado = false;
        for (AudioProcessor p : cadena.getAudioProcessors()) p.flush();
    }

    @Override
    public void reset() {
        flush();
        for (AudioProcessor p : cadena.getAudioProcessors()) p.reset();
    }

    @Override public void release() {}
}
