package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi-finger")
class MovilTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** On a phone: the welcome, then «sin cuenta» leads to Inicio, and the bottom tabs lead to Películas. */
    @Test
    fun deLaBienvenidaAInicioEnElMovil() {
        val a = AppEnMarcha()
        assertEquals("bienvenida", a.app.suelta)
        a.pulsar("Continuar en este dispositivo sin cuenta")
        a.esperar { assertNull(a.app.suelta) }
        assertEquals(Vista.Inicio, a.app.vista)
        a.pulsar("Películas")
        a.esperar { assertEquals(Vista.Peliculas, a.app.vista) }
    }
}
