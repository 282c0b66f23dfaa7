package com.zaldetec.nativa.telegram

import com.zaldetec.nativa.pantallas.AppEnMarcha
import java.io.File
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
class EntrarDesdeAjustesTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** Ajustes → Conexiones: «Conectar Telegram» abre la sesión por QR (o por número); con la cuenta dentro, «Salir de Telegram» la cierra. */
    @Test
    fun conectaYSaleDesdeConexiones() {
        val a = AppEnMarcha(sinCuenta = true)
        // Un bot añadido, como lo deja «Añadir desde el móvil», hace falta para conectar Telegram.
        esperar { Bots.anadirJson("""{"addon":"Bot","bot":"AjustesBot","telegram":{"api_id":"12351","api_hash":"0123456789abcdef0123456789abcdef"}}""") }
        a.pulsar("Ajustes")
        a.pulsar("pestaña conexiones")
        a.pulsar("Conectar Telegram")
        a.esperar { assertEquals("qr", Telegram.estado(Telegram.principal!!).estado) }
        a.pulsar("Entrar con el número")
        a.esperar { assertNotNull(a.app.nav.buscar("Tu número (con prefijo: +34...)")) }
        a.pulsar("Entrar con QR")
        a.esperar { assertNull(a.app.nav.buscar("Tu número (con prefijo: +34...)")) }

        // Los pasos que dan los botones del diálogo, hasta la cuenta dentro.
        esperar { Telegram.numero("+34600111222"); Telegram.codigo("12345"); Telegram.contrasena("clave"); Telegram.alDentro() }
        a.pulsar("Volver")
        a.esperar { assertEquals(1, a.app.capas.size) }
        a.pulsar("Salir de Telegram")
        a.esperar {
            assertNull(Telegram.yo)
            assertEquals(0, File(a.actividad.filesDir, "telegram_motor").list { _, n -> n.endsWith(".ses") }!!.size)
            assertNotNull(a.app.nav.buscar("Conectar Telegram"))
        }
    }
}
