package com.zaldetec.nativa.pantallas

import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class FichaTest {
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After fun fin() { web.stop(0); AppEnMarcha.olvidar() }

    /**
     * The page of a series with an addon that gives its links: its seasons and episodes from TMDB's records,
     * «Reproducir», and the button «Visto» marks every episode, then unmarks them.
     */
    @Test
    fun serieConTemporadasYCapitulos() {
        val manifiesto = """{"id":"org.prueba","name":"Prueba","resources":["stream"],"types":["movie","series"],"idPrefixes":["tmdb:"]}""".toByteArray()
        web.createContext("/") { ex ->
            if (ex.requestURI.path == "/prueba/manifest.json") { ex.sendResponseHeaders(200, manifiesto.size.toLong()); ex.responseBody.use { it.write(manifiesto) } }
            else { ex.sendResponseHeaders(404, -1); ex.close() }
        }
        web.start()
        val a = AppEnMarcha(sinCuenta = true)
        runBlocking { Addons.anadir("http://127.0.0.1:${web.address.port}/prueba") }
        // Seasons kept in the cache are dropped when the origin of episodes changes: set it first.
        Tmdb.alDiaDeSeries()
        a.ponerFichas("""{"tv/9001": {"id": 9001, "name": "Serie", "overview": "Dos temporadas.", "seasons": [
              {"season_number": 1, "episode_count": 2}, {"season_number": 2, "episode_count": 1}]},
            "tv/9001/season/1": {"season_number": 1, "episodes": [{"episode_number": 1, "name": "Uno"}, {"episode_number": 2, "name": "Dos"}]},
            "tv/9001/season/2": {"season_number": 2, "episodes": [{"episode_number": 1, "name": "Tres"}]}}""")
        a.app.ir(Vista.Ficha("serie", "9001"))
        a.esperar {
            assertNotNull(a.app.nav.buscar("Temporada 2"))
            assertNotNull(a.app.nav.buscar("1x02"))
            assertNotNull(a.app.nav.buscar("Reproducir"))
        }
        a.pulsar("Visto")
        val caps = listOf("tv/9001:1x1", "tv/9001:1x2", "tv/9001:2x1")
        a.esperar { assertEquals("Serie: 3 capítulos vistos", a.app.aviso?.first); assertTrue(caps.all { Progreso.estaVisto(it) }) }
        // A series with any episode seen counts as seen: the same button now unmarks it whole.
        a.pulsar("Visto")
        a.esperar { assertEquals("Serie: toda sin ver", a.app.aviso?.first); assertTrue(caps.none { Progreso.estaVisto(it) }) }
    }

    /** The season picked on a series' page is the one the page opens with the next time. */
    @Test
    fun laTemporadaElegidaEsLaDeLaVuelta() {
        web.start()
        val a = AppEnMarcha(sinCuenta = true)
        Tmdb.alDiaDeSeries()
        a.ponerFichas("""{"tv/9002": {"id": 9002, "name": "Otra", "seasons": [{"season_number": 1}, {"season_number": 2}]},
            "tv/9002/season/1": {"season_number": 1, "episodes": [{"episode_number": 1, "name": "Uno"}]},
            "tv/9002/season/2": {"season_number": 2, "episodes": [{"episode_number": 1, "name": "Dos"}]}}""")
        a.app.ir(Vista.Ficha("serie", "9002"))
        a.esperar { assertNotNull(a.app.nav.buscar("1x01")) }
        a.pulsar("Temporada 2")
        a.esperar { assertNotNull(a.app.nav.buscar("2x01")) }
        a.app.ir(Vista.Inicio)
        a.esperar { check(a.app.nav.buscar("2x01") == null) }
        a.app.ir(Vista.Ficha("serie", "9002"))
        a.esperar { assertNotNull(a.app.nav.buscar("2x01")); assertNull(a.app.nav.buscar("1x01")) }
    }

    /** A person whose short bio runs to many lines: it is cut at 7, and «Leer más» is there to read the rest. */
    @Test
    fun bioCortaDeMuchasLineas() {
        val a = AppEnMarcha(sinCuenta = true)
        val bio = (1..10).joinToString("\\n\\n") { "Párrafo $it." }
        a.ponerFichas("""{"person/9100": {"id": 9100, "name": "Nadie", "biography": "$bio"}}""")
        a.app.ir(Vista.Persona("9100"))
        a.esperar { assertNotNull(a.app.nav.buscar("Leer más")) }
    }

    /** A series' page from TMDB (its stand-in, with the key its data file lists): its seasons, episodes and cast. */
    @Test
    fun serieDeTmdb() {
        AppEnMarcha.conTmdb { a ->
            a.app.ir(Vista.Ficha("serie", "201"))
            a.esperar { for (v in listOf("Temporada 2", "1x03", "Lucía Ferrer")) assertNotNull(v, a.app.nav.buscar(v)) }
        }
    }
}
