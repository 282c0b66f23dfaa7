package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class SeccionesTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** Offline, «Películas» from the side bar shows the row «Descargadas» with what Local holds; OK on a poster puts it in the header, whose «Más información» opens its page. */
    @Test
    fun peliculasConLoDescargado() {
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "release_date": "1999-03-31"}}""")
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        a.pulsar("Películas")
        a.esperar { assertEquals(Vista.Peliculas, a.app.vista) }
        a.pulsar("Matrix")
        a.pulsar("Más información")
        a.esperar { assertEquals(Vista.Ficha("pelicula", "603"), a.app.vista) }
    }

    /** Biblioteca → «Local» lists the downloaded titles. */
    @Test
    fun bibliotecaLocal() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerEnLocal("00aa11bb22cc33dd", "serie", "9001", "Serie", "s01e02.mkv", 1, 2)
        a.pulsar("Biblioteca")
        a.pulsar("Local")
        a.esperar { assertNotNull(a.app.nav.buscar("Serie")) }
    }
}
