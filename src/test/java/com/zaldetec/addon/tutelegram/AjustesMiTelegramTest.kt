package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class AjustesMiTelegramTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** Ajustes → Addons: My Telegram se activa y su rueda abre su panel (la llave y «Reconectar», que abre su sesión de Telegram). */
    @Test
    fun suPanelEnAjustes() {
        val a = AppEnMarcha(sinCuenta = true)
        // La llave, como la deja su panel al escribirla.
        AddonTuTelegram.ponerLlave("54321", "0123456789abcdef0123456789abcdef")
        a.pulsar("Ajustes")
        a.pulsar("pestaña addons")
        a.pulsar("addon:app:tutelegram: activar")
        a.esperar { assertEquals(true, AddonsApp.activo(AddonTuTelegram.id)) }
        a.pulsar("addon:app:tutelegram: rueda")
        a.esperar { assertNotNull(a.app.nav.buscar("API ID")); assertNotNull(a.app.nav.buscar("API hash")) }
        a.pulsar("Reconectar")
        a.esperar { assertEquals("qr", AddonsApp.telegramDe(AddonTuTelegram).estado().first) }
        assertEquals("Sin conectar: conecta Telegram en Ajustes → Cuenta → Conexiones." to "aviso", AddonTuTelegram.estado())
    }
}
