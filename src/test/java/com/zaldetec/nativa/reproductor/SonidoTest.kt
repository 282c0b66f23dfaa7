package com.zaldetec.nativa.reproductor

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The player's sound chain on sample buffers: the stereo downmix and the night compressor. */
@RunWith(RobolectricTestRunner::class)
class SonidoTest {
    private fun pcm(vararg muestras: Float, extra: Int = 0): ByteBuffer {
        val b = ByteBuffer.allocateDirect(muestras.size * 2 + extra).order(ByteOrder.nativeOrder())
        muestras.forEach { b.putShort((it * 32768f).toInt().toShort()) }
        repeat(extra) { b.put(0) }
        return b.also { it.flip() }
    }

    private fun pasar(p: BaseAudioProcessor, entrada: ByteBuffer): ShortArray {
        p.queueInput(entrada)
        val s = p.output.order(ByteOrder.nativeOrder()).asShortBuffer()
        return ShortArray(s.remaining()).also { s.get(it) }
    }

    /** 5.1 goes to stereo: fronts to their side, centre to both at -3 dB, LFE dropped, -3 dB overall; a cut frame is dropped. */
    @Test
    fun mezclaCincoUnoAEstereo() {
        val m = MezclaEstereo()
        val fuera = m.configure(AudioFormat(48_000, 6, C.ENCODING_PCM_16BIT))
        assertEquals(2, fuera.channelCount)
        m.flush()
        // FL, FR, FC, LFE, BL, BR
        val s = pasar(m, pcm(0.5f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0f, 0.5f, 0f, 0f, extra = 4))
        assertEquals(6, s.size)
        listOf(11585, 0, 8191, 8191, 0, 0).forEachIndexed { i, v -> assertEquals(v.toFloat(), s[i].toFloat(), 2f) }
        // Switched off, more channels are left alone.
        m.activa = false
        m.configure(AudioFormat(48_000, 6, C.ENCODING_PCM_16BIT))
        assertFalse(m.isActive)
    }

    /** Night mode: quiet sound comes up 10 dB, loud sound goes down (4:1 over -30 dB); off, it passes untouched. */
    @Test
    fun compresorNoche() {
        val c = CompresorNoche()
        c.configure(AudioFormat(48_000, 2, C.ENCODING_PCM_16BIT))
        assertTrue(c.isActive)
        c.flush()
        val bajo = FloatArray(2 * 4_800) { 0.01f }
        assertEquals(pcm(*bajo).asShortBuffer().get(0), pasar(c, pcm(*bajo)).last())
        c.encendido = true
        assertEquals(1034f, pasar(c, pcm(*bajo)).last().toFloat(), 4f)
        c.flush()
        assertEquals(7568f, pasar(c, pcm(*FloatArray(2 * 4_800) { 0.9f })).last().toFloat(), 20f)
        c.configure(AudioFormat(48_000, 2, C.ENCODING_AC3))
        assertFalse(c.isActive)
    }
}
