package com.zaldetec.nativa.ui

import android.os.SystemClock
import android.view.MotionEvent
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.nav.ConSitio
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Touch on the phone, through the app started as MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi-finger")
class TactilTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** Touches the element [nombre], once it is on screen, for [ms] (a tap lifts at once: a busy machine makes no long touch of it). */
    private fun AppEnMarcha.tocar(nombre: String, ms: Long = 0) {
        val c = esperar { requireNotNull((requireNotNull(app.nav.buscar(nombre)) { "no está en pantalla: $nombre" } as ConSitio).sitio).center }
        val t = SystemClock.uptimeMillis()
        actividad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        correr(ms)
        actividad.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, c.x, c.y, 0))
    }

    /**
     * A tap runs the element under the finger and focuses it by touch: the welcome's «sin cuenta», then a tab of the
     * bottom bar; a long touch on a poster opens its menu.
     */
    @Test
    fun tocarBotonesYPestanas() {
        val a = AppEnMarcha()
        assertTrue(a.app.movil)
        assertEquals("bienvenida", a.app.suelta)
        a.tocar("Continuar en este dispositivo sin cuenta")
        a.esperar { assertNull(a.app.suelta) }
        a.tocar("Biblioteca")
        a.esperar { assertEquals(Vista.Biblioteca, a.app.vista); assertEquals("Biblioteca", a.app.nav.foco?.nombre) }
        assertTrue(a.app.nav.porToque)
        Biblioteca.cambiar(Guardado("movie/9001", "pelicula", "9001", "Una peli", null, 1L))
        a.tocar("Una peli", 900)
        a.esperar { assertEquals(1, a.app.capas.size) }
        assertEquals(Vista.Biblioteca, a.app.vista)
        a.esperar { assertNotNull(a.app.nav.buscar("Ver la ficha")) }
    }

    /** A tap on a text field (the account server's address) enters it: the letters typed then go in. */
    @Test
    fun tocarUnCampoYEscribir() {
        val a = AppEnMarcha()
        a.tocar("Conectar una cuenta")
        a.tocar("Dirección del servidor")
        a.esperar { check(a.escribiendo()) }
        a.teclear("abc")
        a.esperar { assertEquals("abc", a.app.nav.campo?.texto()) }
    }
}
