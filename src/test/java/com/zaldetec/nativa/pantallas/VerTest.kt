package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.tv.PruebaTv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class VerTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** With no source of links, «Reproducir» says so and opens the (empty) link list instead. */
    @Test
    fun sinEnlacesEnsenaLaLista() {
        val a = AppEnMarcha(sinCuenta = true)
        ver(a.app, QueVer("pelicula", "604", "Sin nada"))
        a.correr(1500)
        assertEquals("No se ha encontrado ningún enlace que abrir.", a.app.aviso?.first)
        assertEquals(1, a.app.capas.size)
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
        a.correr(1000)
        assertNull(a.app.video)
        a.pulsar("enlace 0")
        a.correr(2000)
        assertEquals("peli.mp4", a.app.video?.sesion?.fichero)
        assertEquals(0, a.app.capas.size)
        a.app.cerrarVideo()
        a.correr(500)
        ver(a.app, q)
        a.correr(2000)
        assertEquals("Matrix", a.app.video?.sesion?.titulo)
        assertEquals("peli.mp4", a.app.video?.sesion?.fichero)
        // Closed as Back closes it, so the player lets go of the main looper.
        a.app.cerrarVideo()
        a.correr(500)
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
            val fin = System.currentTimeMillis() + 20_000
            fun hasta(hecho: () -> Boolean) { while (!hecho() && System.currentTimeMillis() < fin) a.correr(100) }
            val alta = CoroutineScope(Dispatchers.IO).async { Addons.anadir(url) }
            hasta { alta.isCompleted }
            ver(a.app, QueVer("pelicula", "603", "Matrix"), elegir = true)
            hasta { a.app.nav.buscar("enlace 0") != null }
            a.app.nav.enfocar(a.app.nav.buscar("enlace 0")!!)
            a.tecla(KeyEvent.KEYCODE_MENU)
            a.pulsar("Añadir a Local")
            hasta { a.app.aviso != null }
            assertEquals("Guardando en Local…", a.app.aviso?.first)
            assertEquals("peli.mkv", Local.lista.single().fichero)
        } finally { http.stop(0) }
    }
}
