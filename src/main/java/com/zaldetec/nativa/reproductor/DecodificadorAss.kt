/*
 * Feeds ASS subtitle samples to libass through Ass instead of building cues, so Media3 only
 * receives SinCues for each buffer. Construction creates a libass track from the format's second
 * initialization-data entry and activates it, and release deactivates it, so the track lasts
 * exactly as long as the decoder. Each decode call turns a "Dialogue: " sample into a timed event
 * and sends any other sample whole.
 */
package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.decoder.SimpleDecoder
import androidx.media3.extractor.text.SubtitleDecoder
import androidx.media3.extractor.text.SubtitleDecoderException
import androidx.media3.extractor.text.SubtitleInputBuffer
import androidx.media3.extractor.text.SubtitleOutputBuffer
import com.zaldetec.nativa.datos.Log

/**
 * Decodificador de subtítulos ASS que entrega los eventos a libass ([Ass]);
 * a Media3 solo le devuelve [SinCues].
 */
class DecodificadorAss(
    private val ass: Ass,
    format: Format,
) : SimpleDecoder<SubtitleInputBuffer, SubtitleOutputBuffer, SubtitleDecoderException>(
    Array(2) { SubtitleInputBuffer() }, arrayOfNulls(2)
), SubtitleDecoder {

    // getOrNull gives null when the format carries fewer than two initialization entries.
    private val pista: Long = ass.nuevaPista(format.initializationData.getOrNull(1) as ByteArray?)
    // Counts dialogue events so that only the first one is logged.
    private var vistos = 0

    init {
        setInitialInputBufferSize(1024)
        ass.activar(pista)
        val idioma = format.language ?: "und"
        val etiqueta = format.label?.let { ", $it" }.orEmpty()
        Log.i("PlayerStream", "REP subtítulos ASS con libass ($idioma$etiqueta)")
    }

    private fun soltar(buffer: SubtitleOutputBuffer) {
        releaseOutputBuffer(buffer)
    }

    override fun createInputBuffer() = SubtitleInputBuffer()

    // Releasing an output buffer hands it back to this decoder's pool through soltar, so
    // SimpleDecoder can reuse it.
    override fun createOutputBuffer() = object : SubtitleOutputBuffer() {
        override fun release() = this@DecodificadorAss.soltar(this)
    }

    override fun createUnexpectedDecodeException(error: Throwable) =
        SubtitleDecoderException("libass", error)

    // Ignores positions; each event's time comes from its input buffer's timeUs.
    override fun setPositionUs(timeUs: Long) = Unit

    override fun decode(
        inputBuffer: SubtitleInputBuffer,
        outputBuffer: SubtitleOutputBuffer,
        reset: Boolean,
    ): SubtitleDecoderException? {
        try {
            val data = inputBuffer.data ?: return null
            // Reads from position 0 up to the limit, whatever the buffer's current position.
            val datos = ByteArray(data.limit()).also { data.position(0); data.get(it) }
            val mediaMs = (inputBuffer.timeUs - ass.desfaseUs) / 1000
            // Los diálogos llegan con la cabecera "Dialogue: " y un tiempo
            // h:mm:ss:cc en los bytes 21-31; lo demás va entero a libass.
            if (datos.size >= 32 && String(datos, 0, 10, Charsets.ISO_8859_1) == "Dialogue: ") {
                val partes = String(datos, 21, 10, Charsets.ISO_8859_1).split(':')
                // Example: "0:00:05:20" splits into four parts and gives
                // ((0·60+0)·60+5)·1000+20·10 = 5200 ms. A part that is not a number throws, and
                // decode then returns a SubtitleDecoderException.
                val finMs = if (partes.size == 4) {
                    ((partes[0].toLong() * 60 + partes[1].toLong()) * 60 + partes[2].toLong()) * 1000 +
                        partes[3].toLong() * 10
                } else {
                    5_000L
                }
                // The event text starts at byte 32, after the 32 header bytes checked above.
                ass.evento(pista, datos, 32, datos.size - 32, mediaMs, finMs)
                if (vistos++ == 0) {
                    Log.i("PlayerStream", "REP ASS primera línea a los $mediaMs ms (${finMs} ms)")
                }
            } else {
                ass.entero(pista, datos, 0, datos.size)
            }
            outputBuffer.setContent(inputBuffer.timeUs, SinCues, inputBuffer.subsampleOffsetUs)
        } catch (e: Exception) {
            return SubtitleDecoderException("libass", e)
        }
        return null
    }

    override fun getName() = "libass"

    override fun release() {
        ass.desactivar(pista)
        super.release()
    }

}
