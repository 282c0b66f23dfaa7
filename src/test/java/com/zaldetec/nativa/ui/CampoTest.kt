package com.zaldetec.nativa.ui

import android.view.KeyEvent
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A text field (Campo) with the TV remote, in the app started as MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class CampoTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** Buscar opens with its field taking keys: letters type, DEL deletes one, BACK leaves the field and not the view. */
    @Test
    fun escribirBorrarYSalir() {
        val a = AppEnMarcha(sinCuenta = true)
        a.pulsar("Buscar")
        a.esperar { check(a.escribiendo()) }
        a.tecla(KeyEvent.KEYCODE_A); a.tecla(KeyEvent.KEYCODE_B); a.tecla(KeyEvent.KEYCODE_C)
        a.esperar { assertEquals("abc", a.app.nav.campo?.texto()) }
        a.tecla(KeyEvent.KEYCODE_DEL)
        a.esperar { assertEquals("ab", a.app.nav.campo?.texto()) }
        a.tecla(KeyEvent.KEYCODE_BACK)
        a.esperar { assertNull(a.app.nav.campo) }
        assertEquals(Vista.Buscar, a.app.vista)
    }
}
