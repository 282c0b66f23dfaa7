package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.datos.Datos
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

/** Sending a title from the phone to a TV with this app, through its own protocol (TCP, 8925 on a device) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class EnTeleTest {
    @After fun fin() = AppEnMarcha.olvidar()

    private val matrix = QueVer("pelicula", "603", "Matrix")

    /**
     * The app as a TV that listens for what is sent (the property starts EnTele.escuchar off a TV too), on a free port:
     * every app started as a TV, in the other tests that run at once, takes 8925.
     */
    private fun tele(): AppEnMarcha {
        ShadowSystemProperties.override("debug.playerstream.escuchar_envios", "1")
        ShadowSystemProperties.override("debug.playerstream.puerto_envios", "$puerto")
        return AppEnMarcha(sinCuenta = true).also { a -> a.esperar { Socket("127.0.0.1", puerto).close() } }
    }

    companion object {
        /** EnTele listens once for the whole run (its first start reads the port). */
        val puerto = ServerSocket(0).use { it.localPort }
    }

    /** Same account on both: the order goes encrypted, the TV answers "ok" and plays the title from the position sent. */
    @Test
    fun deLaCuentaSePoneYa() {
        val a = tele()
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        Datos.guardarYa("cuenta", JSONObject().put("llave", "llave de prueba").put("usuario", "ana"))
        val e = Local.enlaces("pelicula", "603", null, null).first()
        val tele = EnTele.Tele("Salón", "127.0.0.1", puerto, cifrada = true, mia = true)
        runBlocking { EnTele.mandarContenido(a.app, tele, matrix, e, 42.0) }
        assertEquals("Enviado a Salón.", a.app.aviso?.first)
        a.esperar { assertEquals("Matrix", a.app.video?.sesion?.titulo) }
        assertEquals(42.0, a.app.video?.sesion?.desdeSeg ?: 0.0, 0.0)
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** Without an account the order goes plain: the TV asks «Ver aquí» before playing, and the phone says to accept there. */
    @Test
    fun sinCuentaLaTelePregunta() {
        val a = tele()
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        val e = Local.enlaces("pelicula", "603", null, null).first()
        val tele = EnTele.Tele("Salón", "127.0.0.1", puerto, cifrada = false, mia = false)
        runBlocking { EnTele.mandarContenido(a.app, tele, matrix, e, 0.0) }
        assertEquals("Acepta en Salón para verlo allí.", a.app.aviso?.first)
        a.esperar { assertEquals("Ver aquí", a.app.capas.last().foco) }
        a.pulsar("Ver aquí")
        a.esperar { assertEquals("Matrix", a.app.video?.sesion?.titulo) }
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** A live channel sent from the phone's «Enviar a la tele» (no account): the phone lets go of it and the TV asks. */
    @Test
    fun canalSinCuentaLaTelePregunta() {
        val a = tele()
        var soltado = false
        val orden = JSONObject().put("orden", "ver").put("tipo", "canal").put("canal", "c1").put("titulo", "La 1")
            .put("grupo", "Noticias").put("de", "Móvil").put("cuenta", "")
        val tele = EnTele.Tele("Salón", "127.0.0.1", puerto, cifrada = false, mia = false)
        runBlocking { EnTeleEnviarCanal.enviarDatos({ null }, orden, { soltado = true }, a.app, tele) }
        assertTrue(soltado)
        assertEquals("Acepta en Salón para verlo allí.", a.app.aviso?.first)
        a.esperar { assertEquals("Ver aquí", a.app.capas.last().foco) }
    }

    /** An order encrypted with another account's key is refused with its reason. */
    @Test
    fun deOtraCuentaSeRechaza() {
        tele()
        Datos.guardarYa("cuenta", JSONObject().put("llave", "otra llave").put("usuario", "luis"))
        val tele = EnTele.Tele("Salón", "127.0.0.1", puerto, cifrada = true, mia = false)
        val cifrada = EnTele.paraEsaTele(tele, JSONObject().put("orden", "ver"))
        Datos.guardarYa("cuenta", JSONObject().put("llave", "llave de prueba").put("usuario", "ana"))
        assertEquals("Esta tele es de otra cuenta.", runBlocking { EnTele.mandar(tele, cifrada) })
    }
}
