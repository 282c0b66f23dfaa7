/*
 * Checks Enlaces and Debrid. Links that need a debrid service must fail when none is set up.
 * Debrid.pedir must read any response body and retry only when asked. elegir must pick the right
 * file. The AllDebrid PIN flow and the account checks at startup are also covered. Each network
 * test runs its own loopback HttpServer or raw ServerSocket. Tests that reach a service's
 * endpoints set Debrid's private static baseDePrueba by reflection, so requests land on the local
 * server. They reset it to null in finally, so a failed assertion does not leave Debrid pointed at
 * a stopped server.
 */
package com.zaldetec.nativa.addons

import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Abrir lo que pide un debrid sin tenerlo, y las llamadas a su API que fallan. */
@RunWith(RobolectricTestRunner::class)
class DebridTest {

    /** Lo que no se abre sin su servicio, por el camino de Ver (Enlaces.direccion). */
    @Test
    fun sinDebridNoSeAbreNiTorrentNiHosterNiNzbPorLaNube() {
        // Enlaces reads settings through Datos, so the store and Datos must be ready before the
        // first call.
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        // Hechos a mano: Enlaces.deStream no da ninguno, porque ReglasMalo.ETIQUETA está en blanco.
        val base = Enlace("a", "A", null, null, false, null, emptyMap(), emptyList(), "", "", "peli.mkv", false, "", "",
            false, false, "k", 0L)
        // The three links differ from base in one feature each: a magnet, a hoster URL, or an nzb
        // wrapped by Enlaces.porLaNube with no second argument.
        val torrent = base.copy(magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567")
        val hoster = base.copy(url = "https://hoster.invalid/f/1", hoster = true)
        val nube = Enlaces.porLaNube(base.copy(nzb = "https://nzb.invalid/1.nzb"), null)
        // Each link is paired with the start of its expected message. Only the prefix is compared
        // (startsWith), so the rest of the text can change without breaking the test.
        for ((enlace, motivo) in listOf(
            torrent to "Para ver torrents hace falta un debrid",
            hoster to "Para ver estos enlaces hace falta un debrid",
            nube to "Para ver esto sin proveedor de Usenet hace falta un servicio que lo baje",
        )) {
            try {
                // Only FalloDebrid is caught. Any other exception escapes and fails the test, and
                // so does returning normally.
                runBlocking { Enlaces.direccion(enlace) }
                fail("se abrió: $motivo")
            } catch (e: FalloDebrid) {
                assertTrue(e.message!!, e.message!!.startsWith(motivo))
            }
        }
    }

    /** Una respuesta que no es un objeto JSON se lee igual: la lista va en «lista», lo roto queda vacío con su código. */
    @Test
    fun pedirLeeCualquierRespuesta() {
        // /lista answers 200 with a top-level JSON array. Every other path answers 503 with HTML.
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        web.createContext("/") { ex ->
            val (codigo, cuerpo) = if (ex.requestURI.path == "/lista") 200 to "[1,2]" else 503 to "<html>ocupado</html>"
            ex.sendResponseHeaders(codigo, cuerpo.length.toLong()); ex.responseBody.use { it.write(cuerpo.toByteArray()) }
        }
        web.start()
        try {
            val base = "http://127.0.0.1:${web.address.port}"
            // pedir returns the status and a JSONObject. A top-level array is wrapped under
            // "lista", so the length is 2.
            val (codigo, lista) = runBlocking { Debrid.pedir("$base/lista") }
            assertEquals(200, codigo)
            assertEquals(2, lista.getJSONArray("lista").length())
            // The second argument passes a key. An HTML body does not throw: it gives an empty
            // object, and the 503 is still reported.
            val (codigo2, roto) = runBlocking { Debrid.pedir("$base/roto", "clave") }
            assertEquals(503, codigo2)
            assertEquals(0, roto.length())
        } finally {
            web.stop(0)
        }
    }

    /** Si la red corta la llamada, con reintentar se pide otra vez; sin él, falla. */
    @Test
    fun pedirReintentaSoloSiSeLePide() {
        // A raw socket on loopback with a backlog of 50 allows cutting a connection without any
        // HTTP answer, which HttpServer cannot do. The thread is a daemon, so it never keeps the
        // JVM alive.
        val servidor = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        var vez = 0
        thread(isDaemon = true) {
            while (true) {
                // The loop ends when servidor.close() makes accept throw.
                val s = try { servidor.accept() } catch (e: IOException) { break }
                s.use {
                    // The request headers are read up to the blank line before the socket is
                    // written or closed.
                    s.getInputStream().bufferedReader().let { r -> while (r.readLine()?.isNotEmpty() == true) Unit }
                    // Cada llamada impar se corta sin contestar; la par contesta.
                    if (vez++ % 2 == 1) s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 11\r\nConnection: close\r\n\r\n{\"ok\":true}".toByteArray())
                }
            }
        }
        val url = "http://127.0.0.1:${servidor.localPort}/x"
        try {
            // With vez at 0, the first connection is closed unanswered, so pedir without retry
            // must throw IOException.
            runBlocking { Debrid.pedir(url) }
            fail("no falló con la red cortada")
        } catch (e: IOException) {
        }
        // Resetting vez replays the pattern: the first attempt is cut and the second (vez 1) gets
        // the 11-byte {"ok":true}. This shows that pedir makes a second attempt when reintentar is
        // true.
        vez = 0
        assertTrue(runBlocking { Debrid.pedir(url, reintentar = true) }.second.optBoolean("ok"))
        servidor.close()
    }

    @Test
    fun elegirElVideo() {
        // Each triple is an id, a path inside the torrent and a size.
        val archivos = listOf(Triple(1, "Sample/peli.sample.mkv", 50L), Triple(2, "Peli.2024.mkv", 900L),
            Triple(3, "leeme.txt", 5L), Triple(4, "Extras/Peli.Making.Of.mp4", 300L))
        // With a number and no name, 3 selects the triple with id 4.
        assertEquals(4, Debrid.elegir(archivos, 3, null)?.first)
        // A name whose last segment matches Sample/peli.sample.mkv wins, even though it is the
        // smallest file.
        assertEquals(1, Debrid.elegir(archivos, 2, "x/peli.sample.mkv")?.first)
        // With neither a number nor a name, Peli.2024.mkv (900) is chosen over the sample, the
        // text file and the 300 extra.
        assertEquals(2, Debrid.elegir(archivos, null, null)?.first)
    }

    /**
     * AllDebrid con PIN (lo que pide Ajustes.PinAllDebrid): el PIN con su dirección y caducidad, y la
     * espera, que da la clave solo cuando el PIN está aprobado. Sin datos, un fallo que se enseña.
     */
    @Test
    fun elPinDeAllDebridDaLaClaveAlAprobarse() {
        // These flags are captured by the handler. Flipping aprobado turns a pending check into an
        // approved one; setting caido makes every later request answer 503.
        var aprobado = false
        val cuerpos = ArrayList<String>()
        var caido = false
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        web.createContext("/alldebrid/") { ex ->
            val (codigo, cuerpo) = when {
                caido -> 503 to "<html>ocupado</html>"
                // The whole URI, query included, must match, so the agent parameter is part of the
                // contract.
                ex.requestURI.toString() == "/alldebrid/v4.1/pin/get?agent=AppDedicada" ->
                    200 to """{"status":"success","data":{"pin":"ABCD","check":"c123","expires_in":300,"base_url":"https://alldebrid.com/pin/"}}"""
                // The check must be a POST. Its form body is recorded so the fields can be
                // verified afterwards.
                ex.requestURI.path == "/alldebrid/v4/pin/check" && ex.requestMethod == "POST" -> {
                    cuerpos += ex.requestBody.readBytes().decodeToString()
                    200 to (if (aprobado) """{"status":"success","data":{"activated":true,"apikey":"clave-ad"}}"""
                    else """{"status":"success","data":{"activated":false,"expires_in":290}}""")
                }
                else -> 404 to "{}"
            }
            ex.sendResponseHeaders(codigo, cuerpo.length.toLong()); ex.responseBody.use { it.write(cuerpo.toByteArray()) }
        }
        web.start()
        // The private static field is set by reflection with a null receiver, so later requests
        // arrive under /alldebrid/, where this handler answers.
        val base = Debrid::class.java.getDeclaredField("baseDePrueba").apply { isAccessible = true }
        base.set(null, "http://127.0.0.1:${web.address.port}")
        try {
            // allDebridCodigo returns the PIN, a URL made from base_url with "?pin=ABCD" appended,
            // and a pair holding expires_in (300) and the check value.
            val (pin, url, dura) = runBlocking { Debrid.allDebridCodigo() }
            assertEquals("ABCD", pin)
            assertEquals("https://alldebrid.com/pin/?pin=ABCD", url)
            assertEquals(300 to "c123", dura)
            // Before approval, allDebridMirar gives null. Once approved, it gives the apikey from
            // the answer.
            assertEquals(null, runBlocking { Debrid.allDebridMirar(pin, dura.second) })
            aprobado = true
            assertEquals("clave-ad", runBlocking { Debrid.allDebridMirar(pin, dura.second) })
            // The check body is form-encoded with agent, check and pin, in that order.
            assertEquals("agent=AppDedicada&check=c123&pin=ABCD", cuerpos.last())
            // With caido set, the 503 HTML page is reported as a FalloDebrid that carries the HTTP
            // code, rather than as an empty PIN.
            caido = true
            try {
                runBlocking { Debrid.allDebridCodigo() }
                fail("dio un PIN sin respuesta")
            } catch (e: FalloDebrid) {
                assertEquals("AllDebrid no contesta (HTTP 503).", e.message)
            }
        } finally {
            // Reset in finally so a failed assertion does not leave Debrid aimed at a stopped
            // server.
            base.set(null, null)
            web.stop(0)
        }
    }

    /**
     * Al arrancar (arrancarDebrid) se miran las cuentas de las claves puestas: la de AllDebrid que ya no
     * es premium da su aviso; la de Premiumize, que aún dura un mes, ninguno.
     */
    @Test
    fun alArrancarAvisaDeLaCuentaCaducada() {
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        // The keys are stored in the "debrid" map of Comunes, where mirarAlArrancar finds them.
        Comunes.ponerEnMapa("debrid", "alldebrid", "k-ad")
        Comunes.ponerEnMapa("debrid", "premiumize", "k-pm")
        val claves = ArrayList<String>()
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler records the Authorization header or, when there is none, the query. This
        // shows how each key is sent.
        web.createContext("/") { ex ->
            claves += ex.requestHeaders.getFirst("Authorization") ?: ex.requestURI.query
            val cuerpo = when (ex.requestURI.path) {
                "/alldebrid/v4/user" -> """{"status":"success","data":{"user":{"username":"yo","isPremium":false,"premiumUntil":0}}}"""
                "/premiumize/api/account/info" -> """{"status":"success","premium_until":${System.currentTimeMillis() / 1000 + 30 * 86400}}"""
                else -> "{}"
            }
            ex.sendResponseHeaders(200, cuerpo.length.toLong()); ex.responseBody.use { it.write(cuerpo.toByteArray()) }
        }
        web.start()
        val base = Debrid::class.java.getDeclaredField("baseDePrueba").apply { isAccessible = true }
        base.set(null, "http://127.0.0.1:${web.address.port}")
        val avisos = ArrayList<String>()
        // avisar is replaced so that warnings are collected into a list.
        Debrid.avisar = { avisos += it }
        try {
            // The recorded order shows that AllDebrid is checked before Premiumize. Only the
            // account with isPremium false gives a warning.
            runBlocking { Debrid.mirarAlArrancar(emptyList()) }
            assertEquals(listOf("Bearer k-ad", "apikey=k-pm"), claves)
            assertEquals(listOf("AllDebrid ha caducado o su clave ya no vale. Renuévalo en su web; mientras, sus enlaces no se marcan como erróneos."),
                avisos)
        } finally {
            base.set(null, null)
            web.stop(0)
        }
    }
}
