/*
 * Runs a local HttpServer on a free port as the web source and points MotorNativo at it with
 * poner, or gives it a source of its own with ponerPropia. It then requests the motor's own
 * address, either through HttpURLConnection or through a raw socket read until the motor closes
 * it. The tests cover ranges, suffix ranges, 416, HEAD, a source without range support, a source
 * shorter than declared, and a failing source. @After closes the motor and then stops the server.
 */
package com.zaldetec.nativa.motor

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/** El servidor de 127.0.0.1 que lee el reproductor, sirviendo una dirección web de este aparato. */
@RunWith(RobolectricTestRunner::class)
class MotorNativoTest {
    /**
     * A pattern of it * 31 mod 256, so reading from a wrong offset gives different bytes.
     */
    private val datos = ByteArray(1_000_000) { (it * 31 % 256).toByte() }
    /**
     * Port 0 lets the system pick a free port, which fuente reads back from web.address.
     */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val motor = MotorNativo()
    /**
     * The last X-Clave header the source received, used to check that poner forwards its headers.
     */
    private var clave: String? = null

    @Before
    fun arrancar() {
        // /con da rangos; /sin manda siempre todo desde el principio; lo demás, 404.
        web.createContext("/") { ex ->
            clave = ex.requestHeaders.getFirst("X-Clave")
            // Only the start of the Range header is parsed: "bytes=500-999" gives 500. /con always
            // answers from that point to the end.
            val rango = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt()
            when (ex.requestURI.path) {
                "/con" -> if (rango != null) {
                    ex.responseHeaders.add("Content-Range", "bytes $rango-${datos.size - 1}/${datos.size}")
                    ex.sendResponseHeaders(206, (datos.size - rango).toLong())
                    ex.responseBody.use { it.write(datos, rango, datos.size - rango) }
                } else {
                    ex.sendResponseHeaders(200, datos.size.toLong()); ex.responseBody.use { it.write(datos) }
                }
                "/sin" -> { ex.sendResponseHeaders(200, datos.size.toLong()); ex.responseBody.use { it.write(datos) } }
                else -> { ex.sendResponseHeaders(404, -1); ex.close() }
            }
        }
        web.start()
    }

    @After
    fun parar() {
        motor.cerrar()
        web.stop(0)
    }

    private fun fuente(ruta: String) = "http://127.0.0.1:${web.address.port}$ruta"

    /** Pide al motor con [rango]: código, Content-Range y cuerpo. */
    private fun pedir(rango: String?, metodo: String = "GET"): Triple<Int, String?, ByteArray> {
        // Each call opens a new connection to the motor and disconnects afterwards.
        val c = URL(motor.direccion).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        rango?.let { c.setRequestProperty("Range", it) }
        val codigo = c.responseCode
        // The body is read only for GETs below 400. For error codes, HttpURLConnection.inputStream
        // throws, and HEAD has no body.
        val cuerpo = if (codigo < 400 && metodo == "GET") c.inputStream.use { it.readBytes() } else ByteArray(0)
        return Triple(codigo, c.getHeaderField("Content-Range"), cuerpo).also { c.disconnect() }
    }

    /** Lo que contesta el motor a [peticion] hasta que cierra la conexión; falla si no la cierra en 20 s. */
    private fun crudo(peticion: String): String = Socket("127.0.0.1", URL(motor.direccion).port).use { s ->
        s.soTimeout = 20_000
        // ISO_8859_1 maps each byte to one char, so the body can be turned back into the same
        // bytes. readBytes returns only when the motor closes the connection, and soTimeout turns
        // a missing close into a failure.
        s.getOutputStream().write(peticion.toByteArray(Charsets.ISO_8859_1))
        String(s.getInputStream().readBytes(), Charsets.ISO_8859_1)
    }

    @Test
    fun unRangoFueraDelTamanoSeContestaYSeCierra() {
        motor.poner(fuente("/con"), emptyMap())
        // 2,000,000 lies past the 1,000,000-byte source, so the answer must be 416 and the
        // connection must then close.
        assertTrue(crudo("GET /v HTTP/1.1\r\nRange: bytes=2000000-\r\n\r\n").startsWith("HTTP/1.1 416"))
    }

    @Test
    fun unaFuenteQueSeAcabaAntesCierraLaConexion() {
        // The source declares 1000 bytes, but its reader returns at most 500 - pos, which is 0 or
        // less from 500 on. The motor still announces 1000 and must close after sending 500.
        motor.ponerPropia(1000, MotorNativo.Propia({ pos, n, dest, donde, _ ->
            val cuanto = minOf(n.toLong(), 500 - pos).toInt()
            // duplicate gives a view with its own position, so writing at donde leaves dest's
            // position unchanged.
            if (cuanto > 0) dest.duplicate().apply { position(donde) }.put(datos, pos.toInt(), cuanto)
            cuanto
        }))
        val r = crudo("GET /v HTTP/1.1\r\n\r\n")
        assertTrue(r.contains("Content-Length: 1000"))
        assertArrayEquals(datos.copyOfRange(0, 500), r.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
    }

    @Test
    fun sirveLaWebPorRangos() {
        assertEquals(datos.size.toLong(), motor.poner(fuente("/con"), mapOf("X-Clave" to "k")))
        assertEquals("k", clave)
        val (codigo, rango, cuerpo) = pedir("bytes=500000-500999")
        assertEquals(206, codigo)
        assertEquals("bytes 500000-500999/1000000", rango)
        assertArrayEquals(datos.copyOfRange(500_000, 501_000), cuerpo)
        // A suffix range: the last 100 bytes, 999,900 to 999,999.
        assertArrayEquals(datos.copyOfRange(999_900, 1_000_000), pedir("bytes=-100").third)
        assertEquals(416, pedir("bytes=2000000-").first)
        assertEquals(200, pedir(null, "HEAD").first)
        assertArrayEquals(datos, pedir(null).third)
    }

    @Test
    fun unaWebSinRangosSeSaltaHastaElPunto() {
        motor.poner(fuente("/sin"), emptyMap())
        // /sin ignores Range, so the motor has to skip 700,000 bytes of the full answer to serve
        // this range.
        assertArrayEquals(datos.copyOfRange(700_000, 700_500), pedir("bytes=700000-700499").third)
    }

    @Test
    fun unaWebQueFallaNoSePoneYAlPararSeSuelta() {
        try {
            motor.poner(fuente("/nada"), emptyMap())
            fail("puso una fuente que da 404")
        } catch (e: IOException) {
            // The message carries the source's status code.
            assertEquals("HTTP 404", e.message)
        }
        var soltada = false
        motor.poner(fuente("/con"), emptyMap())
        motor.alSoltar = { soltada = true }
        motor.parar()
        assertTrue(soltada)
        // Once stopped, the motor answers 404 on its own address.
        assertEquals(404, pedir(null).first)
    }
}
