/*
 * Checks the DLNA path against a local HttpServer acting as the renderer. /desc.xml gives a device
 * with RenderingControl and AVTransport services, and EnTeleDlna.descripcion turns it into a
 * target whose control URL is the AVTransport one. /avt logs each SOAP action and keeps the
 * SetAVTransportURI body. From Play on, it reports a RelTime that grows with the wall clock, so
 * mandar can see playback advance. The test then checks the result, the callback, the order of the
 * first actions and the escaping in the URI body.
 */
package com.zaldetec.nativa.pantallas

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Collections

/** Sending to a DLNA renderer (here one on 127.0.0.1): its description, then SOAP until it plays. */
@RunWith(RobolectricTestRunner::class)
class EnTeleDlnaTest {
    /**
     * Port 0 lets the system pick a free port, read back later through servidor.address.port.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Handlers run on the server's own threads while the test reads the list, so it is
     * synchronized.
     */
    private val acciones: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile private var puestoEn = 0L
    @Volatile private var cuerpoUri = ""

    /** A renderer whose position runs with the clock from Play on. */
    private fun renderer() {
        servidor.createContext("/desc.xml") { x ->
            val d = ("<root><device><friendlyName>Salón</friendlyName><modelName>TV-1</modelName><serviceList>" +
                "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rc</controlURL></service>" +
                "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt</controlURL></service>" +
                "</serviceList></device></root>").toByteArray()
            x.sendResponseHeaders(200, d.size.toLong()); x.responseBody.use { it.write(d) }
        }
        servidor.createContext("/avt") { x ->
            val accion = x.requestHeaders.getFirst("SOAPACTION").substringAfter('#').trim('"')
            val cuerpo = x.requestBody.use { String(it.readBytes()) }
            acciones.add(accion)
            if (accion == "SetAVTransportURI") cuerpoUri = cuerpo
            if (accion == "Play") puestoEn = System.currentTimeMillis()
            // Whole seconds since Play, for example 3400 ms after Play gives 3, sent as hms(3000);
            // before any Play it is 0.
            val rel = if (puestoEn == 0L) 0 else (System.currentTimeMillis() - puestoEn) / 1000
            // The response element is named after the action, for example PlayResponse.
            val r = "<s:Envelope><s:Body><u:${accion}Response><RelTime>${EnTeleDlna.hms(rel * 1000)}</RelTime>" +
                "<TrackDuration>0:10:00</TrackDuration></u:${accion}Response></s:Body></s:Envelope>"
            x.sendResponseHeaders(200, r.length.toLong()); x.responseBody.use { it.write(r.toByteArray()) }
        }
        servidor.start()
    }

    @After fun fin() = servidor.stop(0)

    @Test
    fun mandaYEsperaAQueSeVea() {
        renderer()
        val t = EnTeleDlna.descripcion("http://127.0.0.1:${servidor.address.port}/desc.xml")!!
        assertEquals("Salón", t.nombre)
        assertEquals("http://127.0.0.1:${servidor.address.port}/avt", t.control)
        EnTeleDlna.tiempos.trasParar = 0
        var salio = false
        // runBlocking waits for the suspending mandar, so salio and the logged actions are set
        // before the asserts.
        val salida = runBlocking {
            EnTeleDlna.mandar(t, null, "http://127.0.0.1:1/tok/video", "video/mp4", "Matrix & co", 0, { salio = true },
                false, null, null, {}, {})
        }
        assertEquals(EnTeleDlna.Salida.RETRANSMITIDO, salida)
        assertTrue(salio)
        // Only the first three actions are checked, so any later polling requests do not affect
        // the result.
        assertEquals(listOf("Stop", "SetAVTransportURI", "Play"), acciones.take(3))
        // The address goes as it is, and the title escaped inside the DIDL-Lite metadata.
        assertTrue(cuerpoUri.contains("<CurrentURI>http://127.0.0.1:1/tok/video</CurrentURI>"))
        // The & is escaped once inside the DIDL-Lite metadata (&amp;), and that metadata is
        // escaped again as SOAP text, giving &amp;amp;.
        assertTrue(cuerpoUri.contains("Matrix &amp;amp; co"))
    }
}
