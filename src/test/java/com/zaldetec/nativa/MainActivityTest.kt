package com.zaldetec.nativa

import com.zaldetec.nativa.ui.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class MainActivityTest {
    /** A first start, with no account: the app leaves its loading screen for the welcome, focused on "sin cuenta". */
    @Test
    fun arrancaEnLaBienvenida() {
        Anfitrion.instalarAlmacen()
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(actividad) as App
        Anfitrion.esperar(actividad) {
            assertEquals("bienvenida", app.suelta)
            assertEquals("Continuar en este dispositivo sin cuenta", app.nav.foco?.nombre)
        }
    }
}
