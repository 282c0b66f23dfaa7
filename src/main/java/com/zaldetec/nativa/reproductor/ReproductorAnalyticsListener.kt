package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.zaldetec.nativa.datos.Log

/** Escucha del motor: registra los formatos de audio y vídeo y el decodificador
 *  elegido, avisa cuando el vídeo se descodifica por programa y ajusta el modo
 *  de pantalla a la cadencia del vídeo. */
internal class ReproductorAnalyticsListener(
    private val reproductor: Reproductor,
) : AnalyticsListener {

    /**
     * The decoder name is stored before any check, so it is set even when the size check below
     * returns early.
     */
    override fun onVideoDecoderInitialized(time: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        reproductor.decodificador = decoderName
        val f = reproductor.jugador.videoFormat
        val esFfmpeg = decoderName.startsWith("ffmpeg")
        // Por encima de 2560x1600 la descodificación por programa no se intenta
        // (salvo que se fuerce): se avisa de que no se puede.
        if (esFfmpeg && f != null) {
            val w = f.width; val h = f.height
            // Either side over the limit is enough: 3840x2160 is refused, while 2560x1440 and
            // 1920x1080 go on. Returning here skips the slow-decoding warning and the decoder log
            // line.
            if ((w > 2560 || h > 1600) &&
                !FfmpegVideo.forzar
            ) {
                Log.i("PlayerStream", "REP ${w}x$h por programa ($decoderName): no se intenta, se avisa")
                reproductor.noSePuede("Este dispositivo no puede con este vídeo en 4K: haría falta descodificarlo por programa y no iría fluido. Elige otro enlace (mejor en 1080p).")
                return
            }
        }
        if (esFfmpeg) {
            // The flag lets the slow-decoding warning appear only once while avisadoFfmpeg stays
            // true.
            if (!reproductor.avisadoFfmpeg) {
                reproductor.avisadoFfmpeg = true
                // The warning is posted through principal instead of being shown inside this
                // callback. alAviso is read when the post runs, so if it is null then, the message
                // is dropped.
                reproductor.principal.post {
                    reproductor.alAviso?.invoke("Este dispositivo no puede con este vídeo: se descodifica por programa (puede ir más lento).")
                }
            }
        }
        Log.i("PlayerStream", "REP decodificador $decoderName (${initializationDurationMs} ms)")
    }

    override fun onVideoInputFormatChanged(time: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        reproductor.formato = Reproductor.describir(format)
        Log.i("PlayerStream", "REP vídeo ${reproductor.formato}")
        // Con fps conocidos se para el estimador y se pone el modo de pantalla;
        // sin ellos, el estimador mide la cadencia mientras no haya modo puesto.
        val fps = format.frameRate
        // Media3 sets frameRate to Format.NO_VALUE (-1) when the rate is unknown, so only a
        // positive value counts as known.
        if (fps > 0f) {
            reproductor.estimador.parar()
            if (reproductor.op.frecuencia) reproductor.ponerModoDePantalla(fps)
        } else if (reproductor.op.frecuencia && !reproductor.modoPuesto) {
            reproductor.estimador.empezar()
        }
    }

    override fun onAudioInputFormatChanged(time: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        // If the language is null, an empty string is logged in its place.
        Log.i("PlayerStream", "REP audio ${format.sampleMimeType} ${format.channelCount} canales ${format.language ?: ""}")
    }
}
