package com.zaldetec.nativa.reproductor

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.SubtitleDecoderException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

/** ASS lines from a Matroska track: the header goes whole to libass, each Dialogue with its end time read from the prefix. */
@RunWith(RobolectricTestRunner::class)
class DecodificadorAssTest {
    @Test
    fun leeLineasYRechazaUnTiempoMalo() {
        val d = DecodificadorAss(Ass(1.0), Format.Builder().setSampleMimeType(MimeTypes.TEXT_SSA).build())
        fun meter(texto: String, us: Long) {
            val e = d.dequeueInputBuffer()!!
            e.data = ByteBuffer.wrap(texto.toByteArray())
            e.timeUs = us
            d.queueInputBuffer(e)
        }
        meter("[Script Info]\nScriptType: v4.00+\n", 0L)
        d.dequeueOutputBuffer()!!.release()
        meter("Dialogue: 0:00:01:00,0:00:03:50,0,Default,,0,0,0,,Hola", 1_000_000L)
        val salida = d.dequeueOutputBuffer()!!
        // libass paints the line; media3 gets no cues of its own.
        assertEquals(1_000_000L, salida.timeUs)
        assertEquals(0, salida.getCues(1_500_000L).size)
        salida.release()
        meter("Dialogue: 0:00:01:00,0:0x:03:50,0,Default,,0,0,0,,Mal", 2_000_000L)
        assertThrows(SubtitleDecoderException::class.java) { d.dequeueOutputBuffer() }
    }
}
