package com.zaldetec.nativa.addons.app.estrenos

import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EstrenosTest {
    private val hoy = LocalDate.now()

    /** What each source hands to Estrenos.juntar, as cargarFuentes does, with the main looper running. */
    private fun juntar(vararg tandas: List<Estreno>) {
        Estrenos.junto.clear()
        val tarea = CoroutineScope(Dispatchers.IO).launch { for (t in tandas) Estrenos.juntar(t) }
        while (!tarea.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
    }

    /** Two sources bring the same film: one release, TMDB's title first, the rest filled in; the filters pick from what was merged. */
    @Test
    fun juntarYFiltrar() {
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
        assertEquals(3, Estrenos.todos.size)
        val matrix = Estrenos.todos.first { it.tmdb == "603" }
        assertEquals(listOf("The Matrix", "tt0133093", "/m.jpg"), listOf(matrix.titulo, matrix.imdb, matrix.cartel))
        assertEquals(setOf("suscripcion", "alquiler"), matrix.clases)
        assertEquals(setOf("8", "2"), matrix.plataformas.keys)

        fun titulos(f: FiltrosEstrenos) = Estrenos.filtrar(Estrenos.todos, f).map { it.titulo }
        val semana = FiltrosEstrenos(rango = "prox7")
        assertEquals(listOf("The Matrix"), titulos(semana))
        assertEquals(listOf("The Matrix", "Breaking Bad"), titulos(semana.copy(capitulos = true)))
        assertEquals(listOf("Breaking Bad"), titulos(semana.copy(capitulos = true, tipo = "serie")))
        assertEquals(listOf("Breaking Bad"), titulos(semana.copy(capitulos = true, generos = setOf("Drama"))))
        assertEquals(listOf("The Matrix"), titulos(semana.copy(capitulos = true, plataformas = setOf("2"))))
        assertEquals(emptyList<String>(), titulos(semana.copy(capitulos = true, clases = setOf("gratis"))))
        assertEquals(listOf("Breaking Bad", "The Matrix"), titulos(semana.copy(capitulos = true, orden = "titulo")))
        assertEquals("T2 · E3", Estrenos.debajo(Estrenos.todos.first { it.tipo == "serie" }))
    }
}
