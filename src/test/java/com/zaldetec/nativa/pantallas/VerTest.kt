package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import android.view.MotionEvent
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.reproductor.VentanaFlotante
import com.zaldetec.nativa.tv.PruebaTv
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import servidores.trakt.ServidorDeTrakt
import java.io.File
import java.net.URL
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class VerTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** With no source of links, «Reproducir» says so and opens the (empty) link list instead. */
    @Test
    fun sinEnlacesEnsenaLaLista() {
        val a = AppEnMarcha(sinCuenta = true)
        ver(a.app, QueVer("pelicula", "604", "Sin nada"))
        a.esperar { assertEquals("No se ha encontrado ningún enlace que abrir.", a.app.aviso?.first); assertEquals(1, a.app.capas.size) }
        assertNull(a.app.video)
    }

    /** With the film saved in Local, «Elegir enlace» lists its link and choosing it plays it; «Reproducir» opens it straight away in the player. */
    @Test
    fun abreElEnlaceOLoLista() {
        val a = AppEnMarcha(sinCuenta = true)
        // A finished download in Local: its box file and its entry in the index.
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")

        val q = QueVer("pelicula", "603", "Matrix")
        ver(a.app, q, elegir = true)
        a.esperar { requireNotNull(a.app.nav.buscar("enlace 0")) }
        assertNull(a.app.video)
        a.pulsar("enlace 0")
        a.esperar { assertEquals("peli.mp4", a.app.video?.sesion?.fichero); assertEquals(0, a.app.capas.size) }
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
        ver(a.app, q)
        a.esperar { assertEquals("Matrix", a.app.video?.sesion?.titulo) }
        assertEquals("peli.mp4", a.app.video?.sesion?.fichero)
        // Closed as Back closes it, so the player lets go of the main looper.
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /**
     * A film in Local whose MP4 header says it lasts 10 minutes plays from the app's server on 127.0.0.1: the player learns
     * its duration, so four jumps ahead (L) and closing save how far it went.
     */
    @Test
    fun guardaPorDondeVa() {
        val a = AppEnMarcha(sinCuenta = true)
        // ftyp, the samples (mdat), then moov at the end with its mvhd: time scale 1000, duration 600 000.
        val mp4 = ByteBuffer.allocate(1140).putInt(16).put("ftypisom".toByteArray()).putInt(512).putInt(1008).put("mdat".toByteArray()).put(ByteArray(1000))
            .putInt(116).put("moov".toByteArray()).putInt(108).put("mvhd".toByteArray()).putInt(0).putLong(0).putInt(1000).putInt(600_000).array()
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "606", "Matrix", "peli.mp4", video = mp4)
        val q = QueVer("pelicula", "606", "Matrix")
        ver(a.app, q)
        a.esperar { check(VentanaFlotante.actual!!.reproduciendo && VentanaFlotante.actual!!.jugador.duration > 0) }
        repeat(4) { a.tecla(KeyEvent.KEYCODE_L) }
        a.esperar { check((a.app.video?.sesion?.posicionAhora ?: 0.0) >= 31.0) }
        a.app.cerrarVideo()
        a.esperar { assertEquals(600.0, Progreso.de(q.clave)?.dur) }
    }

    /**
     * With Trakt connected (its stand-in), a film from an addon whose MP4 header comes slowly (the duration is known some
     * seconds after it plays) reaches the stand-in as /scrobble/start once the player knows that duration.
     */
    @Test
    fun traktEmpiezaConLaDuracion() {
        // What reaches the stand-in is what it prints: kept here too.
        val salida = System.out
        val dicho = java.io.ByteArrayOutputStream()
        System.setOut(java.io.PrintStream(object : java.io.OutputStream() { override fun write(b: Int) { salida.write(b); dicho.write(b) } }, true))
        val trakt = ServidorDeTrakt(File("stubs/servidores/trakt/trakt.json")).arrancar()
        ShadowSystemProperties.override("debug.playerstream.trakt", "http://127.0.0.1:${trakt.address.port}")
        // 10 minutes in its moov/mvhd, as in guardaPorDondeVa; each read past the first bytes waits a second.
        val mp4 = ByteBuffer.allocate(1140).putInt(16).put("ftypisom".toByteArray()).putInt(512).putInt(1008).put("mdat".toByteArray()).put(ByteArray(1000))
            .putInt(116).put("moov".toByteArray()).putInt(108).put("mvhd".toByteArray()).putInt(0).putLong(0).putInt(1000).putInt(600_000).array()
        val (http, url) = PruebaTv.servir { ex ->
            when (ex.requestURI.path) {
                "/manifest.json" -> """{"id":"org.prueba","name":"Prueba","resources":["stream"],"types":["movie"],"idPrefixes":["tmdb:"]}"""
                "/stream/movie/tmdb:607.json" -> """{"streams":[{"name":"RD","url":"http://127.0.0.1:${ex.localAddress.port}/resolve/realdebrid/1/peli.mp4",""" +
                    """"dedicada":{"nombre":"peli.mp4","idiomas":[],"resolucion":"1080p"}}]}"""
                else -> {
                    if (ex.requestHeaders.getFirst("Range")?.startsWith("bytes=0-") == false) Thread.sleep(1000)
                    ex.responseHeaders.add("Content-Range", "bytes 0-0/50000000"); mp4
                }
            }
        }
        try {
            val a = AppEnMarcha(sinCuenta = true)
            runBlocking { Addons.anadir(url) }
            // Connected as from Ajustes: a Client ID, «Conectar Trakt», and the code approved at its address.
            Seguimiento.guardarClaves("trakt", "cliente", null)
            var directa: String? = null
            CoroutineScope(Dispatchers.IO).launch { Seguimiento.conectar("trakt", { directa = it.optString("directa") }, { false }) }
            a.esperar { URL(directa!!).readText() }
            a.esperar { checkNotNull(Seguimiento.conectado("trakt")) }
            ver(a.app, QueVer("pelicula", "607", "Matrix"))
            a.esperar { check("trakt: POST /scrobble/start -> 201" in dicho.toString()) }
            a.app.cerrarVideo()
            a.esperar { check(!a.app.viendo) }
        } finally {
            http.stop(0); trakt.stop(0); System.setOut(salida)
        }
    }

    /** The film [tmdb] saved in Local (with [antes] done first) playing, paused with K so that its controls stay on screen. */
    private fun verPausado(tmdb: String, antes: (AppEnMarcha) -> Unit = {}): AppEnMarcha {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", tmdb, "Matrix", "peli.mp4")
        antes(a)
        ver(a.app, QueVer("pelicula", tmdb, "Matrix"))
        a.esperar { check(VentanaFlotante.actual!!.reproduciendo) }
        a.tecla(KeyEvent.KEYCODE_K)
        a.esperar { check(VentanaFlotante.actual!!.enPausa) }
        return a
    }

    /** A tap on the screen at ([x], [y]) pixels (lifted at once: a busy machine makes no long touch of it). */
    private fun tocar(a: AppEnMarcha, x: Float, y: Float) {
        for (accion in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            a.actividad.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0)); a.correr(0)
        }
    }

    /** The player's send button (the last of its bar) opens «Enviar a la tele» over the film: by remote (→ walks the bar, OK presses) and by touch. */
    @Test
    fun enviaALaTeleDesdeElReproductor() {
        val a = verPausado("603")
        // K plays on, BACK hides the controls, DOWN shows them with ▶ focused; → walks to the last button.
        for (t in listOf(KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN)) a.tecla(t)
        repeat(6) { a.tecla(KeyEvent.KEYCODE_DPAD_RIGHT) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { assertEquals("opcion tele 0", a.app.capas.single().foco) }
        a.app.cerrarEncima()
        a.esperar { check(!a.seVe("Enviar a la tele")) }
        tocar(a, 1791f, 976f)
        a.esperar { assertEquals("opcion tele 0", a.app.capas.single().foco) }
        a.app.cerrarEncima()
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** BACK with the V list open over the film closes the list, and the player stays. */
    @Test
    fun atrasCierraLoAbiertoSobreElVideo() {
        val a = verPausado("603")
        a.tecla(KeyEvent.KEYCODE_V)
        a.esperar { requireNotNull(a.app.nav.buscar("enlace 0")) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals(0, a.app.capas.size) }
        assertNotNull(a.app.video)
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** K plays on, BACK hides the controls, DOWN shows them with ▶ focused; → ×4 walks to ⚙ and OK opens its list. */
    private fun abrirOpciones(a: AppEnMarcha) {
        for (t in listOf(KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN)) a.tecla(t)
        repeat(4) { a.tecla(KeyEvent.KEYCODE_DPAD_RIGHT) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { check(a.seVe("Sin sonido")) }
    }

    /** The ⚙ list opened by remote takes the focus on its ✓ row («Velocidad ×1.0», the fifth): UP ×3 walks to «Sin sonido» and OK mutes the film. */
    @Test
    fun opcionesConElMando() {
        val a = verPausado("603")
        abrirOpciones(a)
        repeat(3) { a.tecla(KeyEvent.KEYCODE_DPAD_UP) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { check(VentanaFlotante.actual!!.jugador.volume == 0f) }
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** With the controls hidden, OK pauses the film and OK again plays on. */
    @Test
    fun okPausaYOkSigue() {
        val a = verPausado("603")
        // K plays on, BACK hides the controls.
        for (t in listOf(KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_BACK)) a.tecla(t)
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { check(VentanaFlotante.actual!!.enPausa) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { check(VentanaFlotante.actual!!.reproduciendo) }
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** A speed picked in ⚙ closes the list as BACK does: the focus is on ▶, so → ×4 walks to ⚙ again and OK opens it. */
    @Test
    fun trasElegirEnOpcionesSigueElMando() {
        val a = verPausado("603")
        abrirOpciones(a)
        // OK on the ✓ row («Velocidad ×1.0») picks it and closes the list.
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { check(!a.seVe("Sin sonido")) }
        repeat(4) { a.tecla(KeyEvent.KEYCODE_DPAD_RIGHT) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { check(a.seVe("Sin sonido")) }
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /**
     * The subtitles of an addon are asked for when the film opens and listed under CC: one whose download fails
     * (404) gives a notice, not a crash; the other is put on the video.
     */
    @Test
    fun subtitulosDeUnAddonEnElReproductor() {
        val srt = "1\n00:00:01,000 --> 00:00:02,500\nHola\n"
        val (http, base) = PruebaTv.servir { ex ->
            val aqui = "http://127.0.0.1:${ex.localAddress.port}"
            when {
                ex.requestURI.path == "/manifest.json" ->
                    """{"id":"org.subs","name":"Subs","resources":["subtitles"],"types":["movie"],"idPrefixes":["tt"]}"""
                ex.requestURI.path.startsWith("/subtitles/movie/tt0133093/") ->
                    """{"subtitles":[{"url":"$aqui/falta.srt","lang":"spa"},{"url":"$aqui/es.srt","lang":"spa"}]}"""
                ex.requestURI.path == "/es.srt" -> srt
                else -> null
            }
        }
        try {
            // Its own film, whose IMDb id the other tests don't find, and not the app's own subtitle addon.
            val a = verPausado("605") {
                Ajustes.poner("subs_de_la_app", false)
                it.ponerFichas("""{"imdb:movie/605":{"id":"tt0133093"}}""")
                runBlocking { Addons.anadir(base) }
            }
            a.esperar { assertEquals(listOf("$base/falta.srt", "$base/es.srt"), LoElegido.subsFuera.map { it.url }) }
            val elemento = { VentanaFlotante.actual!!.jugador.currentMediaItem!!.localConfiguration!!.subtitleConfigurations }
            // CC, then the rows under «Sin subtítulos».
            tocar(a, 1543f, 976f)
            a.esperar { check(a.seVe("Sin subtítulos")) }
            tocar(a, 1464f, 541f)
            a.esperar { assertTrue(elemento().isEmpty()); check(!a.seVe("Sin subtítulos")) }
            tocar(a, 1543f, 976f)
            a.esperar { check(a.seVe("Sin subtítulos")) }
            tocar(a, 1464f, 621f)
            a.esperar { assertEquals("es", elemento().single().language) }
            a.app.cerrarVideo()
            a.esperar { check(!a.app.viendo) }
        } finally {
            http.stop(0)
        }
    }

    /** MENU (the held OK) on a link of the list offers «Añadir a Local»: a debrid link from an addon goes into Local's queue. */
    @Test
    fun anadirALocal() {
        // The addon on this machine gives one debrid link, whose file answers the app's probe as a 50 MB video.
        val (http, url) = PruebaTv.servir { ex ->
            when (ex.requestURI.path) {
                "/manifest.json" -> """{"id":"org.prueba","name":"Prueba","resources":["stream"],"types":["movie"],"idPrefixes":["tmdb:"]}"""
                "/stream/movie/tmdb:603.json" -> """{"streams":[{"name":"RD","url":"http://127.0.0.1:${ex.localAddress.port}/resolve/realdebrid/1/peli.mkv",""" +
                    """"dedicada":{"nombre":"peli.mkv","idiomas":[],"resolucion":"1080p"}}]}"""
                else -> { ex.responseHeaders.add("Content-Range", "bytes 0-0/50000000"); "v" }
            }
        }
        try {
            val a = AppEnMarcha(sinCuenta = true)
            runBlocking { Addons.anadir(url) }
            ver(a.app, QueVer("pelicula", "603", "Matrix"), elegir = true)
            a.enfocar("enlace 0")
            a.tecla(KeyEvent.KEYCODE_MENU)
            a.pulsar("Añadir a Local")
            a.esperar { assertEquals("Guardando en Local…", a.app.aviso?.first); assertEquals("peli.mkv", Local.lista.single().fichero) }
        } finally { http.stop(0) }
    }

    /** An episode played from its series' page (TMDB's stand-in) has the next one (⏭, N opens it) and its details (ⓘ). */
    @Test
    fun capituloConSiguienteDesdeLaFicha() {
        AppEnMarcha.conTmdb { a ->
            a.ponerEnLocal("00aa11bb22cc33d1", "serie", "201", "Faro del sur", "uno.mp4", 1, 1)
            a.ponerEnLocal("00aa11bb22cc33d2", "serie", "201", "Faro del sur", "dos.mp4", 1, 2)
            a.app.ir(Vista.Ficha("serie", "201"))
            a.pulsar("1x01")
            a.esperar { assertEquals("Faro del sur · 1x02", a.app.video?.sesion?.siguiente?.titulo) }
            assertEquals("Faro del sur", a.app.video!!.sesion.detalles?.titulo)
            a.tecla(KeyEvent.KEYCODE_N)
            a.esperar { assertEquals("dos.mp4", a.app.video?.sesion?.fichero) }
            a.app.cerrarVideo()
            a.correr(500)
        }
    }

    /** A copy saved with «Añadir a Local» is among the title's links as soon as its download ends, though the title's links were looked at while it downloaded. */
    @Test
    fun loGuardadoSaleEnLosEnlaces() {
        // The addon's video waits until [suelta] opens, so that the download is still going on when the links are looked at again.
        val suelta = java.util.concurrent.CountDownLatch(1)
        val (http, url) = PruebaTv.servir { ex ->
            when (ex.requestURI.path) {
                "/manifest.json" -> """{"id":"org.prueba","name":"Prueba","resources":["stream"],"types":["movie"],"idPrefixes":["tmdb:"]}"""
                "/stream/movie/tmdb:608.json" -> """{"streams":[{"name":"RD","url":"http://127.0.0.1:${ex.localAddress.port}/resolve/realdebrid/1/peli.mp4",""" +
                    """"dedicada":{"nombre":"peli.mp4","idiomas":[],"resolucion":"1080p"}}]}"""
                else -> { suelta.await(); ByteArray(200_000).also { "ftyp".toByteArray().copyInto(it, 4) } }
            }
        }
        try {
            val a = AppEnMarcha(sinCuenta = true)
            runBlocking { Addons.anadir(url) }
            val q = QueVer("pelicula", "608", "Matrix")
            ver(a.app, q, elegir = true)
            a.enfocar("enlace 0")
            a.tecla(KeyEvent.KEYCODE_MENU)
            a.pulsar("Añadir a Local")
            a.esperar { assertEquals("bajando", Local.lista.single().estado) }
            ver(a.app, q, elegir = true)
            a.esperar { assertEquals(1, a.app.capas.size) }
            a.app.cerrarEncima()
            suelta.countDown()
            a.esperar { assertEquals("listo", Local.lista.single().estado) }
            ver(a.app, q, elegir = true)
            a.esperar { requireNotNull(a.app.nav.buscar("enlace 0")); check(Enlaces.enVivo("pelicula", "608").enlaces.any { Local.es(it.url) }) }
        } finally { suelta.countDown(); http.stop(0) }
    }

    /**
     * An episode of a series from TMDB (its stand-in) playing from Local: V lists its two links and the other one picked plays
     * instead; C lists the season's episodes, «Temporada 2» those of the next, and the one picked opens.
     */
    @Test
    fun enlacesYCapitulosDesdeElReproductor() {
        AppEnMarcha.conTmdb { a ->
            a.ponerEnLocal("00aa11bb22cc33d1", "serie", "201", "Faro del sur", "uno.mp4", 1, 1)
            a.ponerEnLocal("00aa11bb22cc33d2", "serie", "201", "Faro del sur", "otro.mp4", 1, 1)
            a.ponerEnLocal("00aa11bb22cc33d3", "serie", "201", "Faro del sur", "dos.mp4", 2, 2)
            ver(a.app, QueVer("serie", "201", "Faro del sur", 1, 1))
            val uri = { VentanaFlotante.actual?.jugador?.currentMediaItem?.localConfiguration?.uri?.toString() }
            a.esperar { check(uri() != null) }
            val (fichero, antes) = a.app.video!!.sesion.fichero to uri()
            a.tecla(KeyEvent.KEYCODE_V)
            a.esperar { requireNotNull(a.app.nav.buscar("enlace 1")) }
            a.pulsar("enlace ${Enlaces.enVivo("serie", "201", 1, 1).enlaces.indexOfFirst { it.fichero != fichero }}")
            a.esperar { check(uri() != antes && uri() != null) }
            assertTrue(a.app.video!!.sesion.fichero != fichero)
            a.tecla(KeyEvent.KEYCODE_C)
            a.esperar { check(a.app.nav.buscar("capitulo 3") != null) }
            a.pulsar("Temporada 2")
            a.esperar { check(a.app.nav.buscar("capitulo 4") != null) }
            a.pulsar("capitulo 2")
            a.esperar { check(a.app.video?.sesion?.fichero == "dos.mp4") }
            assertEquals("Faro del sur · 2x02", a.app.video!!.sesion.titulo)
            a.app.cerrarVideo()
            a.correr(500)
        }
    }
}
