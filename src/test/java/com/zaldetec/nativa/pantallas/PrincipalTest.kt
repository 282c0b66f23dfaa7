/*
 * Drives the app on a simulated television by remote keys, from its first start through the
 * welcome screen to Inicio, and checks the overlay, the current view and the network flag along
 * the way.
 */
package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.ui.Vista
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class PrincipalTest {
    /**
     * AppEnMarcha.olvidar runs after every test in this class.
     */
    @After fun fin() = AppEnMarcha.olvidar()

    /** First start: loading screen → welcome; OK on «sin cuenta» enters the only profile and shows Inicio, online (the probe reached). */
    @Test
    fun deLaBienvenidaAInicioSinCuenta() {
        val a = AppEnMarcha()
        assertEquals("bienvenida", a.app.suelta)
        // OK goes to whatever holds focus, so the test waits until the «sin cuenta» button has it
        // before pressing.
        a.esperar { check(a.app.nav.foco?.nombre == "Continuar en este dispositivo sin cuenta") }
        a.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        a.esperar { assertNull(a.app.suelta) }
        assertEquals(Vista.Inicio, a.app.vista)
        assertFalse(hayQueDarLaBienvenida())
        assertFalse(Red.sinConexion)
    }
}
