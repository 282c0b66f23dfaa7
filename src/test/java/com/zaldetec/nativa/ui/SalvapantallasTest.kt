package com.zaldetec.nativa.ui

import android.view.KeyEvent
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The screensaver, in the app started as MainActivity on a TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class SalvapantallasTest {
    @After fun fin() { AppEnMarcha.olvidar(); Salvapantallas.minutosDePrueba = null }

    /** After the idle time (checked every 15 s) it comes on; the key that wakes it is eaten and moves nothing. */
    @Test
    fun tiempoSinTocarYDespertar() {
        // Offline, Inicio has nothing to take the focus from the bar.
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        Salvapantallas.minutosDePrueba = 0.05
        a.correr(17_000)
        assertTrue(Salvapantallas.puesto)
        assertEquals("Inicio", a.app.nav.foco?.nombre)
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN)
        a.esperar { assertFalse(Salvapantallas.puesto) }
        assertEquals("Inicio", a.app.nav.foco?.nombre)
        a.tecla(KeyEvent.KEYCODE_DPAD_DOWN)
        a.esperar { assertEquals("Películas", a.app.nav.foco?.nombre) }
    }
}
