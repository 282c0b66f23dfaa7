package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/** Sumidero de audio que, mientras SinPasoDirecto está activo, rechaza todo
 *  formato que no sea PCM (audio/raw), de modo que nada se entrega en paso directo. */
@UnstableApi
internal class EnvolverAudioSink(
    sink: AudioSink,
    private val directo: Reproductor.SinPasoDirecto,
) : ForwardingAudioSink(sink) {

    /**
     * This is read on every query, so switching activo changes the next format check without
     * rebuilding the sink.
     */
    private val vigilado get() = directo.activo

    /**
     * Both support queries must apply the same rule, or they would give opposite answers for the
     * same non-PCM format.
     */
    override fun getFormatSupport(format: Format): Int =
        if (vigilado && format.sampleMimeType != MimeTypes.AUDIO_RAW) AudioSink.SINK_FORMAT_UNSUPPORTED
        else super.getFormatSupport(format)

    override fun supportsFormat(format: Format): Boolean =
        if (vigilado && format.sampleMimeType != MimeTypes.AUDIO_RAW) false
        else super.supportsFormat(format)
}
