package com.zaldetec.nativa.ui

import android.view.KeyEvent
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** App's history, layers on top and notices, through the app started as MainActivity on a TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class AppTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /**
     * BACK walks the history back to Inicio; there, a first BACK warns and a second one leaves the app. Offline, where
     * Inicio has nothing to put the focus on (online it moves the focus to its first entry, and BACK first goes up to the bar).
     */
    @Test
    fun historialYSalir() {
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        a.pulsar("Películas")
        a.pulsar("Biblioteca")
        a.esperar { assertEquals(Vista.Biblioteca, a.app.vista) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals(Vista.Peliculas, a.app.vista) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals(Vista.Inicio, a.app.vista) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals("Pulsa Atrás otra vez para salir", a.app.aviso?.first) }
        assertFalse(shadowOf(a.actividad).isTaskMovedToBack)
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertTrue("the app goes to the back", shadowOf(a.actividad).isTaskMovedToBack) }
    }

    /** A menu opens as a layer with the focus in it; an option closes it and runs; BACK closes a list and calls its alCerrar (offline: the focus stays on the bar). */
    @Test
    fun capasEncima() {
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        var hecho = 0
        a.app.menu("Menú", listOf(App.Opcion("Hacer", null) { hecho++ }))
        a.esperar { assertEquals(1, a.app.capas.size); assertEquals("Hacer", a.app.nav.foco?.nombre) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { assertEquals(1, hecho); assertEquals(0, a.app.capas.size); assertEquals("Inicio", a.app.nav.foco?.nombre) }

        var cerrada = false
        var elegida = -1
        a.app.lista("Lista", listOf("uno", "dos", "tres"), 1, alCerrar = { cerrada = true }) { elegida = it }
        a.esperar { assertEquals("opcion 1", a.app.nav.foco?.nombre) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertTrue(cerrada) }
        assertEquals(-1, elegida)
        assertEquals(0, a.app.capas.size)
        assertEquals(Vista.Inicio, a.app.vista)
    }

    /** A notice shows and goes after its time; while a video is seen it keeps silent unless allowed. */
    @Test
    fun avisos() {
        val a = AppEnMarcha(sinCuenta = true)
        a.app.avisar("Hola")
        assertEquals("Hola" to false, a.app.aviso)
        a.correr(3800)
        assertNull(a.app.aviso)
        a.app.viendo = true
        a.app.avisar("Callado")
        assertNull(a.app.aviso)
        a.app.avisar("Urgente", true, permitir = true)
        assertNotNull(a.app.aviso)
        assertEquals("Urgente" to true, a.app.aviso)
    }
}
