package com.zaldetec.nativa.reproductor

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.MimeTypes
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.addons.Subtitulos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.net.InetSocketAddress

/** The full-screen player screen composed in an activity: the remote's keys and the addon subtitle. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class ReproduccionTest {
    /** The player's subtitle view redraws on every vsync; Robolectric's free-running vsync would never let the looper idle. */
    @Before
    fun vsyncConElReloj() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private var rep: Reproductor? = null
    private var salidas = 0

    private var controlador: ActivityController<ComponentActivity>? = null

    /** Leaving disposes the screen: the player is released and its key handler taken away from the app. */
    @After
    fun cerrar() {
        controlador?.destroy()
        assertNull(TeclasDelVideo.tecla)
    }

    private fun abrir(sesion: SesionVideo): ComponentActivity {
        val actividad = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controlador = it }.get()
        actividad.setContent { Reproduccion(sesion, Opciones(ahora = "es-ES"), { salidas++ }, { rep = it }) }
        // On screen: the player made and its keys taken from the app.
        Anfitrion.esperar(actividad) { checkNotNull(rep); checkNotNull(TeclasDelVideo.tecla) }
        return actividad
    }

    private fun tecla(codigo: Int, accion: Int = KeyEvent.ACTION_DOWN) = TeclasDelVideo.tecla!!(KeyEvent(accion, codigo))

    /** K pauses and resumes, L jumps ahead once the presses stop, Back hides the controls and then leaves (one action per 250 ms). */
    @Test
    fun teclasPausanSaltanYSalen() {
        val actividad = abrir(SesionVideo("http://127.0.0.1:9/peli.mkv", "Peli"))
        val r = rep!!
        Anfitrion.esperar(actividad) { assertEquals("listo", r.estado) }
        assertTrue(tecla(KeyEvent.KEYCODE_K))
        assertTrue(r.enPausa)
        tecla(KeyEvent.KEYCODE_K)
        Anfitrion.esperar(actividad) { assertTrue(r.reproduciendo) }
        val antes = r.posMs
        tecla(KeyEvent.KEYCODE_L)
        Anfitrion.esperar(actividad) { assertTrue(r.posMs >= antes + 10_000) }
        assertTrue(tecla(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP))
        tecla(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertEquals(0, salidas)
        Anfitrion.correr(actividad, 300)
        tecla(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertEquals(1, salidas)
        assertFalse(r.jugador.playWhenReady)
    }

    /** The addon subtitle chosen with the link is downloaded and put on the playing video. */
    @Test
    fun bajaElSubtituloDelAddon() {
        val srt = "1\n00:00:01,000 --> 00:00:02,500\nHola\n"
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/es.srt") { it.sendResponseHeaders(200, srt.length.toLong()); it.responseBody.use { o -> o.write(srt.toByteArray()) } }
            start()
        }
        try {
            Subtitulos.iniciar(org.robolectric.RuntimeEnvironment.getApplication())
            val url = "http://127.0.0.1:${servidor.address.port}/es.srt"
            val actividad = abrir(SesionVideo("http://127.0.0.1:9/peli.mkv", "Peli",
                eleccion = Eleccion(0, 0, "", "", "addon", subUrl = url, subCodigo = "es", subTexto = "Español (addon)")))
            Anfitrion.esperar(actividad) { checkNotNull(rep!!.pendienteSub) }
            val sub = rep!!.jugador.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
            assertEquals(MimeTypes.APPLICATION_SUBRIP, sub.mimeType)
            assertEquals("es", sub.language)
            assertEquals("Español (addon)", rep!!.pendienteSub)
            assertEquals(srt, File(sub.uri.path!!).readText())
        } finally {
            servidor.stop(0)
        }
    }
}
