/*
 * Tests Buscar against a Stremio addon served on this machine, whose manifest declares one movie
 * catalogue that requires a search; every requested path is recorded in pedidos. The first test
 * adds the addon, turns its catalogue on as a search source in Ajustes, types in Buscar, and
 * checks both the request the search sent and the title shown. The second checks that the search
 * key opens Buscar and then starts speech recognition. After each test the server stops and
 * Datos's memory is cleared.
 */
package com.zaldetec.nativa.pantallas

import android.speech.RecognizerIntent
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class BuscarTest {
    /**
     * Synchronized because the server's handler runs on its own thread while the test reads the
     * list inside esperar.
     */
    private val pedidos = Collections.synchronizedList(ArrayList<String>())

    /** A Stremio addon on this machine with one catalogue that searches. */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            pedidos += ex.requestURI.rawPath
            // Only the manifest and a search for "matrix" have bodies; any other path yields null.
            val cuerpo = when (ex.requestURI.rawPath) {
                "/manifest.json" -> """{"id":"org.prueba","version":"1.0.0","name":"Local","resources":["catalog"],"types":["movie"],
                    "catalogs":[{"type":"movie","id":"todo","name":"Todo","extra":[{"name":"search","isRequired":true}]}]}"""
                "/catalog/movie/todo/search=matrix.json" -> """{"metas":[{"id":"tmdb:603","type":"movie","name":"Matrix"}]}"""
                else -> null
            }
            val bytes = (cuerpo ?: "{}").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // A null body is answered 404 with "{}", so unexpected requests are visible in pedidos
            // but give no results.
            ex.sendResponseHeaders(if (cuerpo == null) 404 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Port 0 gave a free port; stopping here frees it before the next test builds its own server.
     */
    @After fun fin() { web.stop(0); AppEnMarcha.olvidar() }

    /**
     * The addon's catalogue, turned on in Ajustes → Metadatos y búsqueda, is searched for what is typed in Buscar:
     * its row holds the title its meta names (the TMDB record from the cache, offline).
     */
    @Test
    fun escribirYBuscarEnUnAddon() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "genres": [], "release_date": "1999-03-31"}}""")
        runBlocking { Addons.anadir("http://127.0.0.1:${web.address.port}/manifest.json") }
        // single fails unless exactly one search source comes from a catalogue, which must be this
        // addon's.
        val fuente = Proveedores.fuentesBusqueda().single { it.cat != null }
        a.pulsar("Ajustes")
        a.pulsar("pestaña metadatos")
        a.pulsar("Buscar en ${fuente.nombre}")
        a.esperar { assertTrue(Proveedores.encendida(fuente)) }
        a.pulsar("Volver")
        a.esperar { check(a.app.capas.isEmpty()) }

        a.pulsar("Buscar")
        a.esperar { assertEquals(Vista.Buscar, a.app.vista); check(a.escribiendo()) }
        a.teclear("matrix")
        a.esperar { assertEquals("matrix", a.app.nav.campo?.texto()) }
        a.esperar {
            // The typed text reaches the addon as the path segment search=matrix.json.
            assertTrue(pedidos.contains("/catalog/movie/todo/search=matrix.json"))
            assertNotNull(a.app.nav.buscar("Matrix"))
        }
    }

    /** The remote's search key opens Buscar and, once there, the speech recogniser (voice search). */
    @Test
    fun teclaDeBuscarAbreElDictado() {
        val a = AppEnMarcha(sinCuenta = true)
        a.tecla(KeyEvent.KEYCODE_SEARCH)
        a.esperar { assertEquals(Vista.Buscar, a.app.vista) }
        // Until dictation starts, nextStartedActivityForResult is null, so !! throws and esperar
        // keeps the app running.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, a.esperar { shadowOf(a.actividad).nextStartedActivityForResult!! }.intent?.action)
    }
}
