package com.zaldetec.nativa.reproductor

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** How the player recovers from playback errors (ReproductorListener, as the player registers it). */
@RunWith(RobolectricTestRunner::class)
class ReproductorListenerTest {
    private lateinit var rep: Reproductor
    private lateinit var oyente: Player.Listener

    private fun correr(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun abrir() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        rep = Reproductor(RuntimeEnvironment.getApplication(), Opciones(ahora = "es-ES"))
        rep.abrir("http://127.0.0.1:9/peli.mkv")
        shadowOf(Looper.getMainLooper()).idle()
        // The class is internal to the app; the player builds one exactly like this.
        oyente = Class.forName("com.zaldetec.nativa.reproductor.ReproductorListener")
            .getDeclaredConstructor(Reproductor::class.java).newInstance(rep) as Player.Listener
    }

    private fun cae(e: PlaybackException) { rep.jugador.stop(); oyente.onPlayerError(e) }

    /** A network cut is retried three times, after 2, 4 and 6 s; the fourth is shown; a minute playing starts the count again. */
    @Test
    fun redReintentaYLuegoAvisa() {
        val corte = PlaybackException("corte", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        for (espera in listOf(2_000L, 4_000L, 6_000L)) {
            cae(corte)
            correr(espera - 1)
            assertEquals(Player.STATE_IDLE, rep.jugador.playbackState)
            correr(1)
            assertEquals("listo", rep.estado)
        }
        cae(corte)
        assertNotNull(rep.error)
        rep.error = null
        rep.jugador.prepare()
        correr(61_000)
        cae(corte)
        assertNull(rep.error)
        assertEquals(1, rep.reintentosRed)
    }

    /** A cut after a minute playing whose retries each fail again after 20 s, the video never back: three retries, then the error. */
    @Test
    fun redQueNoVuelveAcabaEnError() {
        val corte = PlaybackException("corte", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        correr(61_000)
        rep.jugador.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(estado: Int) {
                if (estado == Player.STATE_BUFFERING) { rep.jugador.stop(); rep.principal.postDelayed({ cae(corte) }, 20_000) }
            }
        })
        cae(corte)
        correr(120_000)
        assertNotNull(rep.error)
    }

    /** Audio that can't be decoded: once as-is to the output, then without sound; an output that won't open drops night mode, then sends PCM, then stereo. */
    @Test
    fun audioSeRecuperaPasoAPaso() {
        var sinAudio = false
        val avisos = mutableListOf<String>()
        rep.alSinAudio = { sinAudio = true }
        rep.alAviso = { avisos += it }
        val descodificar = PlaybackException("MediaCodecAudioRenderer error", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
        cae(descodificar)
        assertTrue(rep.pasoProbado && rep.pasoDirecto && !rep.sinPaso.activo)
        cae(descodificar)
        assertTrue(sinAudio && C.TRACK_TYPE_AUDIO in rep.jugador.trackSelectionParameters.disabledTrackTypes)
        rep.ponerNoche(true)
        val ac3 = Format.Builder().setSampleMimeType("audio/ac3").setSampleRate(96_000).build()
        val salida = ExoPlaybackException.createForRenderer(RuntimeException(), "MediaCodecAudioRenderer", 1, ac3,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED)
        cae(salida)
        assertFalse(rep.noche)
        cae(salida)
        assertTrue(rep.sinPaso.activo)
        cae(salida)
        assertTrue(rep.mezcla.activa)
        assertEquals(3, avisos.size)
        assertTrue(avisos[0].contains("modo noche") && avisos[2].contains("estéreo"))
        assertNull(rep.error)
    }

    /** A failing video decoder is left out and the video reopened, at most three; then a 4K video is explained. */
    @Test
    fun descodificadorDeVideoDescartadoYAviso4K() {
        val cuatroK = Format.Builder().setSampleMimeType("video/hevc").setWidth(3840).setHeight(2160).build()
        fun falla(nombre: String) = ExoPlaybackException.createForRenderer(
            MediaCodecDecoderException(RuntimeException(), MediaCodecInfo.newInstance(nombre, "video/hevc", "video/hevc", null, true, false, true, false, false)),
            "MediaCodecVideoRenderer", 0, cuatroK, PlaybackException.ERROR_CODE_DECODING_FAILED)
        for (n in listOf("c2.a", "c2.b", "c2.c")) cae(falla(n))
        assertEquals(setOf("c2.a", "c2.b", "c2.c"), rep.descartados.toSet())
        assertNull(rep.error)
        cae(falla("c2.d"))
        assertTrue(rep.error!!.contains("4K"))
    }
}
