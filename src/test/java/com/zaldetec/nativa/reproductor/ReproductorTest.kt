package com.zaldetec.nativa.reproductor

import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The player over the stand-in ExoPlayer: opening, the clock, pause, seek, and the live reconnection. */
@RunWith(RobolectricTestRunner::class)
class ReproductorTest {
    /** The player's subtitle view redraws on every vsync; Robolectric's free-running vsync would never let the looper idle. */
    @Before
    fun vsyncConElReloj() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun correr(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun nuevo() = Reproductor(RuntimeEnvironment.getApplication(), Opciones(ahora = "es-ES"))

    /** A video opens from where it was left, plays with the clock, pauses and seeks; the listeners keep the state. */
    @Test
    fun abreAvanzaPausaYSalta() {
        val rep = nuevo()
        rep.abrir("http://127.0.0.1:9/peli.mkv", 5_000L)
        assertEquals("cargando", rep.estado)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("listo", rep.estado)
        assertTrue(rep.reproduciendo)
        assertTrue(rep.primerFotograma)
        correr(2_000)
        assertEquals(7_000L, rep.posMs)
        rep.pausar()
        assertTrue(rep.enPausa)
        assertFalse(rep.reproduciendo)
        correr(1_000)
        assertEquals(7_000L, rep.posMs)
        rep.saltar(1_000L)
        rep.jugador.playWhenReady = true
        correr(500)
        assertEquals(1_500L, rep.posMs)
        assertFalse(rep.enPausa)
        rep.soltar()
    }

    /** A live channel cut off by the network reconnects, waiting longer each time, and gives up after five tries. */
    @Test
    fun directoReconectaYSeRinde() {
        val rep = nuevo()
        rep.abrirDirecto("http://127.0.0.1:9/canal.m3u8", mapOf("User-Agent" to "x"))
        correr(10)
        assertTrue(rep.directoListo)
        val corte = PlaybackException("corte", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        rep.jugador.stop()
        assertTrue(rep.errorDirecto(corte))
        assertEquals(1, rep.reconectando)
        correr(900)
        assertEquals(Player.STATE_IDLE, rep.jugador.playbackState)
        correr(200)
        // Back on air: the count starts again.
        assertEquals("listo", rep.estado)
        assertEquals(0, rep.reconectando)
        // Behind the live window: straight to the live edge, no reconnection.
        assertTrue(rep.errorDirecto(PlaybackException("atrás", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)))
        assertEquals(0, rep.reconectando)
        assertFalse(rep.errorDirecto(PlaybackException("otro", null, PlaybackException.ERROR_CODE_DECODING_FAILED)))
        repeat(Reproductor.MAX_RECONEXIONES) { rep.errorDirecto(corte) }
        assertNull(rep.error)
        rep.errorDirecto(corte)
        assertNotNull(rep.error)
        rep.soltar()
    }
}
