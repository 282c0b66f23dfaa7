package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class VincularCuentaTest {
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After fun fin() { web.stop(0); AppEnMarcha.olvidar() }

    /**
     * «Conectar una cuenta» on the welcome: the server's address, «Vincular con código» shows the code to
     * approve; once the server approves it, the account is kept and the app goes on to Inicio.
     */
    @Test
    fun conectarUnaCuentaConCodigo() {
        web.createContext("/") { ex ->
            val cuerpo = when (ex.requestURI.path) {
                "/vincular" -> """{"codigo": "482913", "dura": 60, "id": "v1"}"""
                "/vincular/v1" -> """{"token": "tk", "usuario": "ana"}"""
                "/datos" -> """{"entradas": [], "hasta": 0, "mas": false}"""
                else -> null
            }?.toByteArray()
            if (cuerpo == null) { ex.sendResponseHeaders(404, -1); ex.close() }
            else { ex.sendResponseHeaders(200, cuerpo.size.toLong()); ex.responseBody.use { it.write(cuerpo) } }
        }
        web.start()
        val a = AppEnMarcha()
        a.pulsar("Conectar una cuenta")
        a.pulsar("Dirección del servidor")
        a.esperar { check(a.escribiendo()) }
        a.teclear("http://127.0.0.1:${web.address.port}")
        a.tecla(KeyEvent.KEYCODE_ENTER)
        a.pulsar("Vincular con código")
        assertEquals("bienvenida", a.app.suelta)
        // The app asks the server every 3 s until the code is approved.
        a.esperar { assertEquals("ana", Cuenta.guardada()?.optString("usuario")); assertNull(a.app.suelta) }
        assertEquals(Vista.Inicio, a.app.vista)
        a.esperar { assertEquals(0, a.app.capas.size) }
        // An empty account with nothing on this device to take: what is here goes up to it.
        a.esperar { assertEquals("Cuenta conectada: lo de este dispositivo se sube a ella.", a.app.aviso?.first) }
    }
}
