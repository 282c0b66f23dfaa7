/*
 * Checks that, with the relayed address, the phone tells an AirPlay TV to play that address. A
 * local HttpServer stands in for the TV: /play keeps the decoded request, and /playback-info
 * answers as if playing. The film is first started from Local, then enviarSesion runs on Main
 * while the test polls for what /play received.
 */
package com.zaldetec.nativa.pantallas

import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.addons.local.Local
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** Sending the film that plays to an AirPlay TV (here a receiver on 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class EnTeleAirPlayTest {
    private val receptor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile private var puesto: Map<String, Any?>? = null

    @After fun fin() { receptor.stop(0); AppEnMarcha.olvidar() }

    /** «Retransmitido» picked: there is no direct address, so the TV gets this phone's relayed one and plays it. */
    @Test
    fun retransmitidoVaPorElMovil() {
        // A length of -1 in sendResponseHeaders means the response has no body.
        receptor.createContext("/play") { x -> puesto = Bplist.dicc(x.requestBody.readBytes()); x.sendResponseHeaders(200, -1); x.close() }
        // Answers rate 1.0 at position 1.0 of 60.0 seconds, encoded with Bplist.escribir.
        receptor.createContext("/playback-info") { x ->
            val b = Bplist.escribir(mapOf("rate" to 1.0, "position" to 1.0, "duration" to 60.0))
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        receptor.start()
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        val q = QueVer("pelicula", "603", "Matrix")
        ver(a.app, q)
        // enviarSesion is handed a.app.video!!, so playback has to be running before it is called.
        a.esperar { checkNotNull(a.app.video) }
        val e = Local.enlaces("pelicula", "603", null, null).first()
        val t = AirPlay.Tele("ap1", "Salón", "", "127.0.0.1", receptor.address.port, emptyMap())
        val relevo = "http://127.0.0.1:1/tok/video"
        // Launched without waiting; the outcome is checked by polling below.
        a.app.nav.alcance.launch(Dispatchers.Main) {
            a.actividad.enviarSesion(t, a.app, t.nombre, { false }, false, q, e, 0.0, ++EnTeleAirPlay.vez, null,
                false, null, relevo, null, a.app.video!!)
        }
        // The relay URL is never fetched here; the receiver only records it.
        a.esperar { assertEquals(relevo, puesto?.get("Content-Location")) }
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }
}
