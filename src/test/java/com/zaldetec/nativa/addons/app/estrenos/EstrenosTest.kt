/*
 * Tests the release calendar: merging releases brought by several sources, the filters and the
 * line shown under a series, a TMDB-only load served locally and then repeated from the cache,
 * FuenteSimkl not caching a failed month, and CacheEstrenos reading its file once iniciar sets it.
 * The juntar helper feeds batches from an IO coroutine while pumping the main looper, so any work
 * posted there can run before the checks. Two tests reset or redirect singleton state through
 * reflection on private fields.
 */
package com.zaldetec.nativa.addons.app.estrenos

import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import com.zaldetec.nativa.catalogo.ServidorLocal
import com.zaldetec.nativa.catalogo.hastaQue
import com.zaldetec.nativa.catalogo.prepararPerfil
import com.zaldetec.nativa.catalogo.tmdbEn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EstrenosTest {
    /**
     * Every date is relative to this one day, so today's releases always fall in the prox7 range.
     */
    private val hoy = LocalDate.now()

    /** What each source hands to Estrenos.juntar, as cargarFuentes does, with the main looper running. */
    private fun juntar(vararg tandas: List<Estreno>) {
        // Estrenos is shared by every test, so the merge starts empty.
        Estrenos.junto.clear()
        val tarea = CoroutineScope(Dispatchers.IO).launch { for (t in tandas) Estrenos.juntar(t) }
        // Pumps the Robolectric main looper in small steps until every batch has been merged.
        while (!tarea.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
    }

    /** Two sources bring the same film: one release, TMDB's title first, the rest filled in; the filters pick from what was merged. */
    @Test
    fun juntarYFiltrar() {
        // Film 603 arrives from two sources, 604 is forty days out, and the series 1396 comes with
        // a season and an episode.
        juntar(
            listOf(
                Estreno("pelicula", "603", null, "The Matrix", "/m.jpg", null, hoy, setOf("suscripcion"), mapOf("8" to "netflix"),
                    generos = listOf(28), popularidad = 90.0, fuentes = setOf("tmdb")),
                Estreno("pelicula", "604", null, "Reloaded", null, null, hoy.plusDays(40), setOf("suscripcion"), emptyMap(), fuentes = setOf("tmdb")),
            ),
            listOf(
                Estreno("pelicula", "603", "tt0133093", "Matrix", null, null, hoy, setOf("digital", "alquiler"), mapOf("2" to "apple"),
                    votos = 100, fuentes = setOf("wikidata")),
                Estreno("serie", "1396", null, "Breaking Bad", null, null, hoy, setOf("suscripcion"), mapOf("8" to "netflix"),
                    temporada = 2, episodio = 3, generos = listOf(18), popularidad = 80.0, fuentes = setOf("tvmaze")),
            ),
        )
        // 603 merges into one release, so four entries become three.
        assertEquals(3, Estrenos.todos.size)
        val matrix = Estrenos.todos.first { it.tmdb == "603" }
        // The title comes from the tmdb source; the IMDb id and the poster come from whichever
        // source had them.
        assertEquals(listOf("The Matrix", "tt0133093", "/m.jpg"), listOf(matrix.titulo, matrix.imdb, matrix.cartel))
        // The second source's digital class does not appear in the merged classes.
        assertEquals(setOf("suscripcion", "alquiler"), matrix.clases)
        assertEquals(setOf("8", "2"), matrix.plataformas.keys)

        fun titulos(f: FiltrosEstrenos) = Estrenos.filtrar(Estrenos.todos, f).map { it.titulo }
        // prox7 drops 604, and series stay out until capitulos is set.
        val semana = FiltrosEstrenos(rango = "prox7")
        assertEquals(listOf("The Matrix"), titulos(semana))
        assertEquals(listOf("The Matrix", "Breaking Bad"), titulos(semana.copy(capitulos = true)))
        assertEquals(listOf("Breaking Bad"), titulos(semana.copy(capitulos = true, tipo = "serie")))
        // Genre id 18 is matched by the name Drama.
        assertEquals(listOf("Breaking Bad"), titulos(semana.copy(capitulos = true, generos = setOf("Drama"))))
        // Platform 2 only reaches 603 through the merge.
        assertEquals(listOf("The Matrix"), titulos(semana.copy(capitulos = true, plataformas = setOf("2"))))
        assertEquals(emptyList<String>(), titulos(semana.copy(capitulos = true, clases = setOf("gratis"))))
        assertEquals(listOf("Breaking Bad", "The Matrix"), titulos(semana.copy(capitulos = true, orden = "titulo")))
        // Built from temporada 2 and episodio 3.
        assertEquals("T2 · E3", Estrenos.debajo(Estrenos.todos.first { it.tipo == "serie" }))
    }

    /** The calendar screen's load (Estrenos.cargar) with only the TMDB source: discover, each film's release dates and
     *  platforms in the country, merged into todos and reported in dichas; the same filters again come from the cache. */
    @Test
    fun calendarioDeTmdb() {
        val ctx = prepararPerfil("estrenos", "clave1")
        Estrenos.iniciar(ctx)
        ServidorLocal().use { s ->
            s.rutas["/3/discover/movie"] = { 200 to """{"page":1,"total_pages":1,"results":[
                {"id":603,"title":"The Matrix","poster_path":"/m.jpg","genre_ids":[28],"popularity":90}]}""" }
            s.rutas["/3/discover/tv"] = { 200 to """{"page":1,"total_pages":1,"results":[]}""" }
            // ES has a type 4 date tomorrow and a type 3 date today, and FR a type 4 date today;
            // the expected fecha is tomorrow, so ES's type 4 entry wins. Its flatrate provider
            // gives the suscripcion class.
            s.rutas["/3/movie/603"] = { 200 to """{"id":603,"release_dates":{"results":[
                {"iso_3166_1":"FR","release_dates":[{"type":4,"release_date":"${hoy}T00:00:00.000Z"}]},
                {"iso_3166_1":"ES","release_dates":[{"type":4,"release_date":"${hoy.plusDays(1)}T00:00:00.000Z","note":""},
                                                    {"type":3,"release_date":"${hoy}T00:00:00.000Z"}]}]},
                "watch/providers":{"results":{"ES":{"flatrate":[{"provider_id":8,"provider_name":"Netflix"}]}}}}""" }
            // Every other source is left out, so only the TMDB routes are hit.
            val filtros = FiltrosEstrenos(pais = "ES", rango = "prox7",
                fuera = Estrenos.FUENTES.map { it.id }.filter { it != "tmdb" }.toSet())
            tmdbEn(s) {
                Estrenos.cargar(filtros, forzar = true)
                assertTrue(hastaQue { Estrenos.dichas["tmdb"] != null && !Estrenos.cargando })
                // dichas reports the count found for the source, here one film.
                assertEquals("1", Estrenos.dichas["tmdb"])
                val e = Estrenos.todos.single()
                assertEquals(listOf("The Matrix", hoy.plusDays(1), setOf("suscripcion")), listOf(e.titulo, e.fecha, e.clases))
                // The discover request must ask for the country and release type 4.
                assertTrue(s.de("/3/discover/movie").single().let { "region=ES" in it && "with_release_type=4" in it })
                val pedidos = s.pedidos.size
                Estrenos.todos = emptyList()
                Estrenos.cargar(filtros)
                assertEquals(listOf("The Matrix"), Estrenos.todos.map { it.titulo })
                assertEquals(pedidos, s.pedidos.size)
            }
        }
    }

    /** Simkl's TV month answers 500: it is not cached as an empty month, so the next load asks again. */
    @Test
    fun simklNoGuardaElMesQueFalla() {
        ServidorLocal().use { s ->
            s.rutas["/calendar/v2/2020/1/anime.json"] = { 200 to "{}" }
            // The TV month fails while the anime month answers empty.
            s.rutas["/calendar/v2/2020/1/tv.json"] = { 500 to "{}" }
            // FuenteSimkl.red is a final field: its interceptors are swapped for desviar's instead.
            val red = FuenteSimkl::class.java.getDeclaredField("red").apply { isAccessible = true }.get(null) as OkHttpClient
            val campo = OkHttpClient::class.java.getDeclaredField("interceptors").apply { isAccessible = true }
            // desviar's interceptors send this client's requests to the local server.
            campo.set(red, s.desviar(red).interceptors)
            try {
                val dia = LocalDate.of(2020, 1, 15)
                // Both calls return an empty list, but the failed month must be asked for again
                // the second time.
                repeat(2) { assertEquals(emptyList<Estreno>(), runBlocking { FuenteSimkl.traer("ES", dia, dia, false) }) }
            } finally { campo.set(red, emptyList<Any>()) }
            assertEquals(2, s.de("/calendar/v2/2020/1/tv.json").size)
        }
    }

    /** A lookup before iniciar does not keep the file from being read once iniciar sets it. */
    @Test
    fun laCacheLeeElFicheroTrasIniciar() {
        val ctx = RuntimeEnvironment.getApplication()
        // Clears the file and the read flag so the case starts as if iniciar had never run.
        for ((nombre, valor) in listOf("archivo" to null, "leida" to false)) {
            CacheEstrenos::class.java.getDeclaredField(nombre).apply { isAccessible = true }.set(null, valor)
        }
        // Stamped with the current time, so the entry is well within the seven-day age limit.
        java.io.File(ctx.cacheDir, "estrenos.json").writeText("""{"guardada":[${System.currentTimeMillis()},"uno"]}""")
        // Before iniciar there is no file to read, so a lookup finds nothing.
        assertNull(CacheEstrenos.get("otra", 7 * 86_400_000L))
        CacheEstrenos.iniciar(ctx)
        assertEquals("uno", CacheEstrenos.get("guardada", 7 * 86_400_000L))
    }
}
