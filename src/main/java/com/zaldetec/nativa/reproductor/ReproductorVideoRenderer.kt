/*
 * A MediaCodec video renderer that runs every format through DolbyVisionP7.comoP81, using the
 * configured HDR mode, for decoder lookup, support checks and the input format. When that yields a
 * different format, each input buffer is converted in place before being queued.
 * onInputFormatChanged decides the conversion and stores it in a flag, which onQueueInputBuffer
 * reads for every buffer. Each buffer's timestamp goes to reproductor.estimador, and HEVC or Dolby
 * Vision buffers are either stripped of HDR10+ or checked for it. Fields shown to the rest of the
 * player are posted to the main handler, and hdr10MasVisto limits HDR10+ reporting to once.
 */
package com.zaldetec.nativa.reproductor

import android.content.Context
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.zaldetec.nativa.datos.Log

/**
 * setMaxDroppedFramesToNotify(50) makes Media3 report dropped frames to the listener in batches
 * once 50 have accumulated.
 */
class ReproductorVideoRenderer(
    context: Context,
    selector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    handler: Handler,
    listener: VideoRendererEventListener,
    private val reproductor: Reproductor,
    factory: MediaCodecAdapter.Factory,
) : MediaCodecVideoRenderer(
    MediaCodecVideoRenderer.Builder(context)
        .setMediaCodecSelector(selector)
        .setCodecAdapterFactory(factory)
        .setAllowedJoiningTimeMs(allowedJoiningTimeMs)
        .setEnableDecoderFallback(enableDecoderFallback)
        .setEventHandler(handler)
        .setEventListener(listener)
        .setMaxDroppedFramesToNotify(50),
) {

    // El decodificador se busca para el formato ya visto como perfil 8.1.
    override fun getDecoderInfos(
        selector: MediaCodecSelector, format: Format, requiresSecureDecoder: Boolean,
    ) = super.getDecoderInfos(selector, DolbyVisionP7.comoP81(format, reproductor.op.formatoHdr), requiresSecureDecoder)

    /**
     * Must match the format last handed to the decoder, because buffers are converted only while
     * it is true.
     */
    private var dolbyVisionP81Active = false

    override fun onInputFormatChanged(holder: FormatHolder): DecoderReuseEvaluation {
        val original = holder.format
        // A null format yields null, which leaves conversion off.
        val entrante = original?.let { DolbyVisionP7.comoP81(it, reproductor.op.formatoHdr) }
        // Hay conversión si comoP81 devolvió otro formato.
        dolbyVisionP81Active = entrante != null && entrante !== original
        // Holds the original codecs string only while converting, and the empty string otherwise.
        reproductor.dvCodecsOriginal = if (dolbyVisionP81Active) original?.codecs.orEmpty() else ""
        if (dolbyVisionP81Active) {
            // El decodificador recibe el formato como perfil 8.1.
            holder.format = entrante
            Log.i(
                "PlayerStream",
                "REP Dolby Vision perfil 7 (${original?.codecs}): a perfil 8.1 (${entrante?.codecs}) con libdovi",
            )
            // Posted to the main handler. Nothing in this class sets it back to false.
            reproductor.principal.post { reproductor.dvConvertido = true }
        }
        // super sees the replaced format, so decoder reuse is judged against the 8.1 version.
        return super.onInputFormatChanged(holder)
    }

    // Cada búfer de entrada: conversión Dolby Vision si toca y tratamiento de HDR10+.
    override fun onQueueInputBuffer(buffer: DecoderInputBuffer) {
        // Conversion rewrites the sample before super queues it, so the decoder only ever receives
        // the converted data.
        if (dolbyVisionP81Active) buffer.data?.let { DolbyVisionP7.convertir(it) }
        reproductor.estimador.ver(buffer.timeUs)
        // HDR10+ en HEVC o Dolby Vision: se quitan los metadatos o solo se avisa de que vienen.
        val lleno = buffer.data
        // The check uses the MIME type of the decoder in use, not of the stream, and needs sample
        // data.
        if (lleno != null && codecInfo?.mimeType.let { it == MimeTypes.VIDEO_H265 || it == MimeTypes.VIDEO_DOLBY_VISION }) {
            if (reproductor.quitarHdr10Mas) {
                // Stripping runs on every matching buffer; the flag only keeps the status and log
                // from repeating.
                if (Hdr10Mas.quitar(lleno) && !reproductor.hdr10MasVisto) {
                    reproductor.hdr10MasVisto = true
                    reproductor.principal.post { reproductor.hdr10Mas = "quitado" }
                    Log.i("PlayerStream", "REP HDR10+ quitado (Ajustes: ${reproductor.op.formatoHdr}${if (reproductor.op.formatoHdr == "hdr10") ", sin HDR10+" else ""})")
                }
            } else if (!reproductor.hdr10MasVisto && Hdr10Mas.trae(lleno)) {
                // Without stripping, buffers are inspected only until the first HDR10+ sighting.
                reproductor.hdr10MasVisto = true
                reproductor.principal.post { reproductor.hdr10Mas = "trae" }
                Log.i("PlayerStream", "REP el vídeo trae HDR10+")
            }
        }
        // Called last, so the decoder gets the converted and possibly stripped buffer.
        super.onQueueInputBuffer(buffer)
    }

    /**
     * Support is judged against the same converted format that getDecoderInfos uses, so both agree
     * on which decoders apply.
     */
    override fun supportsFormat(selector: MediaCodecSelector, format: Format): Int =
        super.supportsFormat(selector, DolbyVisionP7.comoP81(format, reproductor.op.formatoHdr))
}
