package com.zaldetec.nativa.nav

import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.KeyEvent
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.pantallas.AppEnMarcha
import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The focus engine on the TV remote, through the app started as MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class FocoTvTest {
    @After fun fin() = AppEnMarcha.olvidar()

    private fun AppEnMarcha.foco() = app.nav.foco?.nombre

    /** Arrows move across the sections bar and the rows of a section; BACK goes from the content to the bar, then back in history. */
    @Test
    fun flechasYAtras() {
        val a = AppEnMarcha(sinCuenta = true)
        a.pulsar("Biblioteca")
        a.esperar { assertEquals(Vista.Biblioteca, a.app.vista) }
        a.tecla(KeyEvent.KEYCODE_DPAD_RIGHT); a.esperar { assertEquals("Guardado", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_DPAD_RIGHT); a.esperar { assertEquals("Seguir viendo", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN); a.esperar { assertEquals("tipo", a.app.nav.foco?.padre?.nombre) }
        a.tecla(KeyEvent.KEYCODE_DPAD_UP); a.esperar { assertEquals("Seguir viendo", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals("Biblioteca", a.foco()) }
        assertEquals(Vista.Biblioteca, a.app.vista)
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN); a.esperar { assertEquals("Buscar", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals(Vista.Inicio, a.app.vista) }
    }

    /**
     * On a TV (leanback: the bar hides), offline with nothing in Local, Inicio has nothing to focus: the section bar takes
     * the focus, so DOWN and OK open Películas.
     */
    @Test
    fun sinNadaEnInicioLaBarraTomaElFoco() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        a.esperar { assertEquals("Inicio", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN); a.esperar { assertEquals("Películas", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { assertEquals(Vista.Peliculas, a.app.vista) }
    }

    /** A long ENTER on a poster opens its menu as a layer on top; BACK closes it and gives the focus back; a short ENTER opens the poster. */
    @Test
    fun enterLargoAbreElMenu() {
        val a = AppEnMarcha(sinCuenta = true)
        Biblioteca.cambiar(Guardado("movie/9001", "pelicula", "9001", "Una peli", null, 1L))
        a.pulsar("Biblioteca")
        a.enfocar("Una peli")
        val t = SystemClock.uptimeMillis()
        a.actividad.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0))
        a.correr(100)
        a.actividad.dispatchKeyEvent(KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        a.correr(100)
        a.actividad.dispatchKeyEvent(KeyEvent(t, t + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0))
        a.esperar { assertEquals(1, a.app.capas.size); assertNotNull(a.app.nav.buscar("Ver la ficha")) }
        assertEquals(Vista.Biblioteca, a.app.vista)
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertEquals(0, a.app.capas.size); assertEquals("Una peli", a.foco()) }
        a.tecla(KeyEvent.KEYCODE_ENTER)
        a.esperar { assertTrue(a.app.vista is Vista.Ficha) }
    }
}
