/*
 * A media3 audio renderer for tracks whose MIME type starts with audio/x-ps-ffmpeg-, decoded by
 * DecAudioPs into float PCM for the AudioSink. supportsFormatInternal sets the support level,
 * createDecoder builds one DecAudioPs per format, and getOutputFormat reads the channel count and
 * rate that decoder holds at that moment. The empty overrides leave playback speed and
 * start-of-stream handling as no-ops.
 */
package com.zaldetec.nativa.reproductor;

import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

import com.zaldetec.nativa.datos.Log;

public final class AudioFfmpegPs extends DecoderAudioRenderer {

    public AudioFfmpegPs(Handler handler, AudioRendererEventListener listener, AudioSink sink) {
        super(handler, listener, sink);
    }

    @Override
    public DecAudioPs createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException {
        format.getClass();
        Log.INSTANCE.i("PlayerStream", "REP sonido " + format.codecs + " con FFmpeg (" + format.channelCount + " canales, " + format.sampleRate + " Hz)");
        return new DecAudioPs(format);
    }

    public Format getOutputFormat(DecAudioPs decodedFormat) {
        decodedFormat.getClass();
        // Encoding 4 is float PCM in media3; before the first decoded frame the values are the
        // format's own, with the same fallbacks as below.
        return Util.getPcmFormat(4, decodedFormat.getCanales(), decodedFormat.getFrecuencia());
    }

    @Override
    public void enableMayRenderStartOfStream() {
    }

    @Override
    public int supportsFormatInternal(Format format) {
        format.getClass();
        String tipo = format.sampleMimeType;
        int soporte = 0;
        // Any other type, or no native library, gives 0, an unsupported type.
        if (tipo != null && tipo.startsWith("audio/x-ps-ffmpeg-") && FfmpegVideo.INSTANCE.getDisponible()) {
            // DecAudioPs reads the second initialization entry, so fewer than two entries end with
            // 1, an unsupported subtype.
            if (format.initializationData.size() >= 2) {
                int canales = format.channelCount >= 1 ? format.channelCount : 1;
                Integer frecuencia;
                if (format.sampleRate > 0) {
                    frecuencia = format.sampleRate;
                } else {
                    frecuencia = null;
                }

                // These fallbacks match DecAudioPs, so the sink is probed with the format the
                // decoder starts in; for example, stereo with rate 0 probes float PCM at 2
                // channels and 48000 Hz.
                int frec = frecuencia != null ? frecuencia.intValue() : 48000;
                // 4 is the handled level, returned only if the sink accepts that PCM.
                soporte = 4;
                if (this.sinkSupportsFormat(Util.getPcmFormat(4, canales, frec))) {
                    return soporte;
                }
            }

            // Tipo propio, pero sin datos de inicio o salida PCM no admitida
            return 1;
        }

        return soporte;
    }

    @Override
    public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) {
    }

    @Override
    public String getName() {
        return "AudioFfmpegPs";
    }

    @Override
    public Format getOutputFormat(Decoder decoder) {
        return this.getOutputFormat((DecAudioPs) decoder);
    }
}
