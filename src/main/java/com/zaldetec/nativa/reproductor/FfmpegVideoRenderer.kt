package com.zaldetec.nativa.reproductor

import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.VideoDecoderOutputBuffer
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.video.DecoderVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.zaldetec.nativa.datos.Log

/**
 * Renderizador de vídeo que descodifica por programa (FFmpeg) con
 * DescodificadorFfmpeg, sobre el DecoderVideoRenderer de Media3: la
 * sincronía, las cuentas de fotogramas caídos y el resto las hereda del
 * padre; lo único que cambia es quién descodifica cada fotograma.
 */
class FfmpegVideoRenderer(
    allowedJoiningTimeMs: Long,
    eventHandler: Handler?,
    eventListener: VideoRendererEventListener?,
    maxDroppedFramesToNotify: Int,
    private val alMuestra: ((Long) -> Unit)? = null
) : DecoderVideoRenderer(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify) {

    private var dec: DescodificadorFfmpeg? = null

    /**
     * Colchón de arranque: mientras está activo, el renderizador espera a
     * tener unos fotogramas descodificados antes de declararse listo.
     * calentarDesde es el momento en el que se empezó a llenar.
     */
    @Volatile
    private var calentando = true
    private var calentarDesde = 0L

    override fun getName(): String = "FfmpegVideoRenderer"

    /** Todo reposicionamiento de la línea de tiempo es un nuevo arranque. */
    override fun onPositionReset(positionUs: Long, joining: Boolean) {
        // Both a position reset and enabling restart the warm-up, after the parent has done its
        // own reset.
        super.onPositionReset(positionUs, joining)
        calentar()
    }

    override fun onEnabled(joining: Boolean, mayRenderStartOfStream: Boolean) {
        super.onEnabled(joining, mayRenderStartOfStream)
        calentar()
    }

    private fun calentar() {
        calentando = true
        calentarDesde = SystemClock.elapsedRealtime()
        // The decoder can still be null here because it is created later, so only the flag and
        // start time are reset.
        dec?.contarDesdeAhora()
    }

    /**
     * Hasta no tener el colchón lleno (o haber pasado 3 s), el
     * renderizador se declara NO LISTO aunque el padre lo esté.
     */
    override fun isReady(): Boolean {
        val base = super.isReady()
        // A parent "not ready" always wins, and once warm-up has ended the parent's answer passes
        // through unchanged.
        if (!base || !calentando) return base
        val d = dec ?: return base
        // Worked example: 10 slots give a target of 8 frames, and 40 slots are capped at 16. With
        // 2 slots or fewer, the target is zero or less and is met at once.
        val hueco = (d.huecos - 2).coerceAtMost(COLCHON_LISTO)
        // Se espera hasta 3 s y luego se da por bueno lo que haya.
        val impaciente = SystemClock.elapsedRealtime() - calentarDesde > 3_000L
        if (d.descodificados() < hueco && !impaciente) return false
        // Warm-up stays off until the next reset or enable, even if decoded frames run out later.
        calentando = false
        Log.i(
            "PlayerStream", "FFVIDEO colchón de arranque: ${d.descodificados()} " +
                "fotogramas en ${SystemClock.elapsedRealtime() - calentarDesde} ms"
        )
        return true
    }

    override fun setPlaybackSpeed(currentPlaybackSpeed: Float, targetPlaybackSpeed: Float) {
        // No se atiende el cambio de velocidad.
    }

    /** Se pasa al descodificador el modo de salida que pide ExoPlayer. */
    override fun setDecoderOutputMode(outputMode: Int) {
        dec?.ponerModo(outputMode)
    }

    override fun onQueueInputBuffer(buffer: DecoderInputBuffer) {
        // The callback sees each sample timestamp before the parent queues the buffer.
        alMuestra?.invoke(buffer.timeUs)
        super.onQueueInputBuffer(buffer)
    }

    override fun handleMessage(messageType: Int, message: Any?) {
        // Cambio de salida de vídeo: el descodificador olvida su ventana.
        if (messageType == androidx.media3.exoplayer.Renderer.MSG_SET_VIDEO_OUTPUT) {
            // The decoder drops its window before the parent switches to the new output.
            dec?.olvidarVentana()
        }
        super.handleMessage(messageType, message)
    }

    override fun supportsFormat(format: Format): Int {
        // The codec is checked before encryption, so an unknown MIME type reports "unsupported
        // type" even when the stream is encrypted.
        if (FfmpegVideo.codecDe(format.sampleMimeType) == null) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0)
        }
        if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM, 0, 0, 0)
        }
        // Capacidades de la descodificación por programa.
        return 147
    }

    override fun canReuseDecoder(decoderName: String, oldFormat: Format, newFormat: Format): DecoderReuseEvaluation {
        val motivos = when {
            oldFormat.sampleMimeType != newFormat.sampleMimeType ->
                DecoderReuseEvaluation.DISCARD_REASON_MIME_TYPE_CHANGED
            !oldFormat.initializationDataEquals(newFormat) ->
                DecoderReuseEvaluation.DISCARD_REASON_INITIALIZATION_DATA_CHANGED
            else -> 0
        }
        return DecoderReuseEvaluation(
            decoderName, oldFormat, newFormat,
            if (motivos == 0) DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION
            else DecoderReuseEvaluation.REUSE_RESULT_NO,
            motivos
        )
    }

    override fun createDecoder(format: Format, config: CryptoConfig?): DescodificadorFfmpeg {
        val codec = FfmpegVideo.codecDe(format.sampleMimeType)
            ?: throw FfmpegVideoExcepcion("sin FFmpeg para ${format.sampleMimeType}")
        Log.i(
            "PlayerStream", "FFVIDEO el vídeo, por programa: " +
                "$codec ${format.width}×${format.height} (${format.codecs}), " +
                "${FfmpegVideoKt.fotogramasPorDelante(format)} fotogramas por delante"
        )
        // The decoder uses one thread per available processor, and it is stored in dec so the
        // other overrides can reach it.
        return DescodificadorFfmpeg(
            codec, format, Runtime.getRuntime().availableProcessors()
        ).also { dec = it }
    }

    override fun renderOutputBufferToSurface(buffer: VideoDecoderOutputBuffer, surface: Surface) {
        val d = dec ?: throw FfmpegVideoExcepcion("sin descodificador")
        d.pintar(buffer, surface)
        // The buffer is released only after painting, so it goes back to the decoder only once the
        // frame has been drawn.
        buffer.release()
    }

    override fun shouldDropOutputBuffer(earlyUs: Long, elapsedRealtimeUs: Long): Boolean {
        // The decoder is told how early every frame is, before the parent decides whether to drop
        // it.
        dec?.notarAdelanto(earlyUs)
        return super.shouldDropOutputBuffer(earlyUs, elapsedRealtimeUs)
    }
}

/** Fotogramas descodificados que bastan como colchón de arranque. */
private const val COLCHON_LISTO = 16
