/*
 * Checks dedicated catalogues and availability. When added, an addon whose manifest has a
 * "dedicada" block gets its gzipped catalogue fetched, and Dedicados indexes its movie and series
 * titles. Disponibles gives true for catalogue titles and false when no addon covers a type. For
 * other titles it gives false once pedir has queued a query and the addon answered with no
 * streams. The local server appends every path it is asked for to pedidas, and for .gz fetches
 * also appends the X-Dispositivo header to dispositivos. arrancar clears the store, Comunes, the
 * addon list and Dedicados before each test.
 */
package com.zaldetec.nativa.addons

import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections
import java.util.zip.GZIPOutputStream

/**
 * Los carteles encendidos o grises: el catálogo dedicado que trae un addon al añadirlo (Dedicados) y la
 * cola que pregunta a los addons por una obra (Disponibles.pedir, lo que pide cada cartel de Secciones).
 */
@RunWith(RobolectricTestRunner::class)
class DedicadosTest {
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${web.address.port}"
    /**
     * Synchronized lists, because the server threads append to them while the test thread reads
     * them.
     */
    private val pedidas = Collections.synchronizedList(ArrayList<String>())
    private val dispositivos = Collections.synchronizedList(ArrayList<String?>())

    /**
     * The GZIPOutputStream is closed by use before toByteArray, so the gzip trailer is already
     * written into the bytes.
     */
    private fun gz(texto: String) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(texto.toByteArray()) } }.toByteArray()

    @Before
    fun arrancar() {
        // Catalogue rows are positional, following "campos". The third /ded row has the type
        // "libro" and must be dropped. hay4k arrives as the strings "1" and "0".
        val respuestas = mapOf(
            "/ded/manifest.json" to """{"id":"org.appdedicada.enlaces","name":"Ded","version":"1","resources":["stream"],"types":["movie"],
                "idPrefixes":["tmdb:"],"dedicada":{"catalogo":"cat.json.gz","version":"7"}}""".toByteArray(),
            "/ded/cat.json.gz" to gz("""{"campos":["tipo","tmdb","titulo","hay4k"],
                "titulos":[["pelicula","603","Matrix","1"],["serie","1399","Tronos","0"],["libro","5","No","0"]]}"""),
            "/dec/manifest.json" to """{"id":"org.appdedicada.enlaces","name":"Dec","version":"1","resources":["stream"],"types":["movie"],
                "idPrefixes":["tmdb:"],"dedicada":{"catalogo":"cat.json.gz","version":"3"}}""".toByteArray(),
            // Como lo escribe Python desde una tabla con huecos: los ids con decimal y la nota que falta como NaN.
            "/dec/cat.json.gz" to gz("""{"campos":["tipo","tmdb","titulo","rating"],
                "titulos":[["pelicula",603.0,"Matrix",8.7],["serie",1399.0,"Tronos",NaN]]}"""),
            "/vacio/manifest.json" to """{"id":"org.vacio","name":"Vacio","resources":["stream"],"types":["movie"],"idPrefixes":["tmdb:"]}""".toByteArray(),
            "/vacio/stream/movie/tmdb:4242.json" to """{"streams":[]}""".toByteArray(),
        )
        web.createContext("/") { ex ->
            pedidas += ex.requestURI.path
            // getFirst gives null when the header is absent; the null is kept, and the first test
            // then rejects it with !!.
            if (ex.requestURI.path.endsWith(".gz")) dispositivos += ex.requestHeaders.getFirst("X-Dispositivo")
            val cuerpo = respuestas[ex.requestURI.path]
            if (cuerpo == null) { ex.sendResponseHeaders(404, -1); ex.close() }
            else { ex.sendResponseHeaders(200, cuerpo.size.toLong()); ex.responseBody.use { it.write(cuerpo) } }
        }
        web.start()
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        Datos.guardarYa("addons", JSONObject())
        // Sin los addons, los accesos de Server ni las claves que otra prueba dejara en memoria.
        Comunes.valores.clear()
        Addons.cargar()
        // After cargar, the in-memory list is also cleared, so no addon from an earlier test
        // remains.
        Addons.lista.clear()
        Dedicados.iniciar(RuntimeEnvironment.getApplication())
        // Dedicados is started and reloaded after the store is reset, so it holds only titles from
        // this test.
        Dedicados.recargar()
    }

    @After
    fun parar() = web.stop(0)

    @Test
    fun unAddonDedicadoTraeSuCatalogoYEnciendeSusCarteles() {
        // The catalogue path is resolved next to the manifest, so "cat.json.gz" is fetched from
        // /ded/cat.json.gz.
        runBlocking { Addons.anadir("$base/ded/manifest.json") }
        assertTrue(pedidas.toString(), "/ded/cat.json.gz" in pedidas)
        // single() requires exactly one catalogue fetch, and the device header must be non-empty.
        assertTrue(dispositivos.single()!!.isNotEmpty())
        assertTrue(Dedicados.tiene("$base/ded/manifest.json"))
        // Titles are keyed as "movie/<id>" for películas and "tv/<id>" for series.
        assertEquals(listOf("Matrix"), Dedicados.de("movie/603").map { it.titulo })
        assertTrue(Dedicados.de("movie/603").single().hay4k)
        assertTrue(Dedicados.tengo("tv/1399"))
        // Lo que no es película ni serie no entra.
        assertEquals(2, Dedicados.titulos.size)
        // Un título del catálogo dedicado se enciende sin preguntar a nadie.
        assertEquals(true, Disponibles.estado("pelicula", "603"))
    }

    @Test
    fun unCatalogoConIdsConDecimalTraeSusTitulos() {
        runBlocking { Addons.anadir("$base/dec/manifest.json") }
        // 603.0 is still keyed as 603, and the NaN rating does not stop the series from being
        // indexed.
        assertEquals(listOf("Matrix"), Dedicados.de("movie/603").map { it.titulo })
        assertTrue(Dedicados.tengo("tv/1399"))
    }

    @Test
    fun laColaApagaLoQueNingunAddonTiene() {
        // Sin ningún addon de series, gris sin preguntar.
        assertEquals(false, Disponibles.estado("serie", "77"))
        runBlocking { Addons.anadir("$base/vacio/manifest.json") }
        // The addon /vacio has no catalogue, so this title has no answer yet: estado gives null.
        val obra = Obra("pelicula", "4242", "Nada", null, null, "2020-01-01", 0.0, 0, 0.0, "", emptyList(), "en")
        assertEquals(null, Disponibles.estado(obra))
        // pedir runs in the background, so the result is polled every 50 ms until it appears or
        // Anfitrion.PLAZO runs out.
        Disponibles.pedir(obra)
        val hasta = System.currentTimeMillis() + Anfitrion.PLAZO
        while (Disponibles.estado(obra) == null && System.currentTimeMillis() < hasta) Thread.sleep(50)
        // The query path is the type "movie", then the "tmdb:" prefix and the id, ending in .json.
        assertTrue(pedidas.toString(), "/vacio/stream/movie/tmdb:4242.json" in pedidas)
        // An empty streams list turns the poster grey (false).
        assertEquals(false, Disponibles.estado(obra))
    }
}
