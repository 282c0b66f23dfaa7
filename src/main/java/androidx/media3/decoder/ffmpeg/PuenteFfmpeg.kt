package androidx.media3.decoder.ffmpeg

import androidx.media3.common.Format
import androidx.media3.decoder.SimpleDecoder

/**
 * Puente al descodificador de audio de la extensión de ffmpeg de media3, que solo se ve desde
 * este paquete: lo crea para un formato y dice sus canales y su frecuencia.
 */
object PuenteFfmpeg {
    @Throws(FfmpegDecoderException::class)
    fun decodificador(formato: Format): SimpleDecoder<*, *, *> =
        FfmpegAudioDecoder(formato, 16, 16, 5760, false)

    fun canales(decodificador: SimpleDecoder<*, *, *>): Int = (decodificador as FfmpegAudioDecoder).channelCount

    fun tasa(decodificador: SimpleDecoder<*, *, *>): Int = (decodificador as FfmpegAudioDecoder).sampleRate
}
