package com.zaldetec.nativa.usenet

import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.addons.ConexionUsenet
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Usenet con las cuentas guardadas en ajustes: la búsqueda en los indexadores Newznab y la salud de
 * un NZB (UsenetEnlaces.sano, lo que Enlaces.probar pide por cada enlace de Usenet) contra un
 * servidor NNTP en 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class UsenetEnlacesTest {
    private val nntp = ServidorNntp()
    private val articulos get() = nntp.articulos
    private val ordenes get() = nntp.ordenes
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val respuestas = HashMap<String, Pair<Int, String>>()
    private val pedidas = Collections.synchronizedList(ArrayList<String>())

    @Before
    fun arrancar() {
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        web.createContext("/") { ex ->
            pedidas += ex.requestURI.toString()
            val caps = if (ex.requestURI.query.orEmpty().startsWith("t=caps")) "#caps" else ""
            val (codigo, cuerpo) = respuestas[ex.requestURI.path + caps] ?: (404 to "")
            val b = cuerpo.toByteArray()
            ex.sendResponseHeaders(codigo, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        web.start()
    }

    @After
    fun parar() {
        nntp.cerrar()
        web.stop(0)
    }

    private val base get() = "http://127.0.0.1:${web.address.port}"

    /** Un NZB de «peli.mkv» en [n] artículos yEnc de 1000 bytes; los de [faltan] no se publican. */
    private fun nzb(id: String, n: Int, faltan: Set<Int> = emptySet()): String {
        val video = ByteArray(n * 1000) { if (it < 4) ServidorNntp.MKV[it] else (it % 200).toByte() }
        val segmentos = (0 until n).joinToString("") { k ->
            val trozo = video.copyOfRange(k * 1000, (k + 1) * 1000)
            if (k !in faltan) articulos["$id$k@prueba"] = ServidorNntp.yenc("peli.mkv", video.size, k * 1000, trozo, 1000)
            "<segment bytes=\"1000\" number=\"${k + 1}\">$id$k@prueba</segment>"
        }
        return "<?xml version=\"1.0\"?><nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\"><file poster=\"yo\" date=\"0\" " +
            "subject=\"&quot;peli.mkv&quot; yEnc (1/$n)\"><groups><group>alt.binaries.prueba</group></groups>" +
            "<segments>$segmentos</segments></file></nzb>"
    }

    private fun ponerProveedor() = ConexionUsenet.ponerProveedor(
        ConexionUsenet.Proveedor("127.0.0.1", nntp.puerto, false, "yo", "bien", 2))

    /** La salud de un NZB entero: STAT de la muestra, la cabecera del vídeo y, luego, todo el montón. */
    @Test
    fun unNzbEnteroEstaSanoYElQueLeFaltanArticulosNo() {
        ponerProveedor()
        respuestas["/sano.nzb"] = 200 to nzb("s", 30)
        respuestas["/roto.nzb"] = 200 to nzb("r", 30, faltan = setOf(15))
        val fondo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        assertEquals(true, runBlocking { UsenetEnlaces.sano("$base/sano.nzb", emptyList(), fondo) })
        assertTrue("no pidió la cabecera", "BODY" in ordenes)
        // La comprobación completa de fondo pregunta por los 30 artículos y no cambia el veredicto.
        runBlocking { fondo.coroutineContext[kotlinx.coroutines.Job]!!.children.forEach { it.join() } }
        assertEquals(true, UsenetEnlaces.saludGuardada("$base/sano.nzb")?.bien)

        // El 15 no cae en la muestra (el primero, el último y los pares del 2 al 20): lo ve la comprobación completa.
        assertEquals(true, runBlocking { UsenetEnlaces.sano("$base/roto.nzb", emptyList(), fondo) })
        runBlocking { fondo.coroutineContext[kotlinx.coroutines.Job]!!.children.forEach { it.join() } }
        val v = UsenetEnlaces.saludGuardada("$base/roto.nzb")!!
        assertFalse(v.bien)
        assertEquals("faltan 1 artículos", v.motivo)
        assertEquals(false, runBlocking { UsenetEnlaces.sano("$base/roto.nzb", emptyList(), fondo) })
    }

    /** Un artículo de la muestra que falta lo da por malo; un NZB que no se baja no da veredicto. */
    @Test
    fun faltaUnoDeLaMuestraOElNzbNoSeBaja() {
        ponerProveedor()
        respuestas["/cola.nzb"] = 200 to nzb("c", 5, faltan = setOf(4))
        assertEquals(false, runBlocking { UsenetEnlaces.sano("$base/cola.nzb", emptyList(), CoroutineScope(Dispatchers.IO)) })
        assertEquals("faltan artículos", UsenetEnlaces.saludGuardada("$base/cola.nzb")!!.motivo)
        assertEquals(null, runBlocking { UsenetEnlaces.sano("$base/no.nzb", emptyList(), CoroutineScope(Dispatchers.IO)) })
    }

    /** A wrong password on the saved account: no verdict, and the connection the server turned away is closed. */
    @Test
    fun laCuentaRechazadaCierraSuConexion() {
        ConexionUsenet.ponerProveedor(ConexionUsenet.Proveedor("127.0.0.1", nntp.puerto, false, "yo", "mal", 2))
        respuestas["/mal.nzb"] = 200 to nzb("m", 3)
        assertEquals(null, runBlocking { UsenetEnlaces.sano("$base/mal.nzb", emptyList(), CoroutineScope(Dispatchers.IO)) })
        val hasta = System.currentTimeMillis() + Anfitrion.PLAZO
        while ("QUIT" !in ordenes && System.currentTimeMillis() < hasta) Thread.sleep(10)
        assertTrue(ordenes.toString(), "QUIT" in ordenes)
    }

    /** La búsqueda en los indexadores guardados: la consulta de la película, los repetidos y el que no deja entrar. */
    @Test
    fun buscaEnLosIndexadoresGuardados() {
        val item = { t: String, n: Int, tam: Long ->
            "<item><title>$t</title><link>$base/n$n.nzb</link><pubDate>Mon, 01 Jun 2026 10:00:00 +0000</pubDate>" +
                "<newznab:attr name=\"size\" value=\"$tam\"/><newznab:attr name=\"grabs\" value=\"7\"/></item>"
        }
        respuestas["/uno/api"] = 200 to "<rss><channel>${item("Cadena.Perpetua.1994.1080p", 1, 8_000_000_000)}" +
            "${item("Cadena Perpetua 1994 720p", 2, 4_000_000_000)}<item><title>sin enlace</title></item></channel></rss>"
        respuestas["/dos/api"] = 200 to "<rss><channel>${item("cadena perpetua 1994 1080p", 3, 8_000_100_000)}</channel></rss>"
        respuestas["/tres/api"] = 401 to "<error code=\"100\" description=\"Incorrect user credentials\"/>"
        ConexionUsenet.ponerIndexadores(listOf(
            ConexionUsenet.Indexador("Uno", "$base/uno", "k1"),
            ConexionUsenet.Indexador("Dos", "$base/dos/", "k2"),
            ConexionUsenet.Indexador("Tres", "$base/tres", "k3"),
        ))
        val (nzbs, errores) = runBlocking { UsenetEnlaces.buscar("tt0111161", null, "278", null, null) }
        assertEquals(listOf("Cadena.Perpetua.1994.1080p", "Cadena Perpetua 1994 720p"), nzbs.map { it.titulo })
        assertEquals(listOf("$base/n1.nzb", "$base/n2.nzb"), nzbs.map { it.enlace })
        assertEquals(8_000_000_000, nzbs[0].tamano)
        assertEquals(7, nzbs[0].grabs)
        assertEquals(1, errores.size)
        assertEquals("la clave API no vale", errores[0].second)
        assertTrue(pedidas.toString(), pedidas.any { it.startsWith("/uno/api?apikey=k1&extended=1&limit=100&t=movie&imdbid=0111161&tmdbid=278") })
    }

    /** Los «Probar» de Ajustes → Usenet: la cuenta del proveedor NNTP y un indexador (caps y una búsqueda). */
    @Test
    fun seProbanLaCuentaYElIndexador() {
        val prov = ConexionUsenet.Proveedor("127.0.0.1", nntp.puerto, false, "yo", "bien", 2)
        assertEquals(null, ConexionUsenet.probarProveedor(prov))
        assertEquals("Usuario o contraseña incorrectos", ConexionUsenet.probarProveedor(prov.copy(contrasena = "mal")))
        // The server's thread notes the last QUIT after the client has gone on.
        val hasta = System.currentTimeMillis() + Anfitrion.PLAZO
        while (ordenes.size < 6 && System.currentTimeMillis() < hasta) Thread.sleep(10)
        assertEquals(listOf("AUTHINFO", "AUTHINFO", "QUIT", "AUTHINFO", "AUTHINFO", "QUIT"), ordenes.toList())
        respuestas["/ind/api#caps"] = 200 to "<?xml version=\"1.0\"?><caps><searching/></caps>"
        respuestas["/ind/api"] = 200 to "<rss><channel></channel></rss>"
        respuestas["/mal/api#caps"] = 401 to "<error code=\"100\" description=\"Incorrect user credentials\"/>"
        assertEquals(null, ConexionUsenet.probarIndexador(ConexionUsenet.Indexador("Ind", "$base/ind", "k")))
        assertTrue(pedidas.toString(), pedidas.contains("/ind/api?t=search&q=test&limit=1&apikey=k"))
        assertEquals("Clave API incorrecta o cuenta sin permiso",
            ConexionUsenet.probarIndexador(ConexionUsenet.Indexador("Mal", "$base/mal", "k")))
    }

}
