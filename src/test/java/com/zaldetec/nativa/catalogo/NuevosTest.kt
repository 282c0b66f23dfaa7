/*
 * Checks Nuevos' weekly badge. alDia fetches TMDB's tv and movie discover through ServidorLocal
 * via tmdbEn, then es judges works by the fetched ids or by their own date.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NuevosTest {
    /**
     * Defaults to an old date, so only the fetched ids can make the work new.
     */
    private fun obra(tipo: String, id: String, fecha: String = "2001-01-01") =
        Obra(tipo, id, "T$id", null, null, fecha, 7.0, 100, 10.0, "", emptyList(), "en")

    /** The "new this week" badge (Principal's hourly watch): films released in digital this week, series with an episode aired this week. */
    @Test
    fun selloDeLaSemana() {
        prepararPerfil("nuevos", "clave1")
        Estrenos.poner(Estrenos.filtros.copy(pais = "MX"))  // the country comes from the release calendar's filters
        ServidorLocal().use { s ->
            s.rutas["/3/discover/tv"] = { 200 to """{"page":1,"total_pages":1,"results":[{"id":1396}]}""" }
            s.rutas["/3/discover/movie"] = { 200 to """{"page":1,"total_pages":1,"results":[{"id":603}]}""" }
            tmdbEn(s) { runBlocking { Nuevos.alDia() } }
            val hoy = LocalDate.now().toString()
            assertTrue(s.de("/3/discover/tv").single().let { "air_date.lte=$hoy" in it && "api_key=clave1" in it })
            // The film query must carry the country from the filters and release type 4.
            assertEquals(1, s.de("/3/discover/movie").count { "region=MX" in it && "with_release_type=4" in it })
            assertTrue(Nuevos.es(obra("pelicula", "603")))
            assertFalse(Nuevos.es(obra("pelicula", "604")))
            assertTrue(Nuevos.es(obra("serie", "1396")))
            // A series dated today counts even though it was not fetched. One dated seven days ago
            // no longer counts.
            assertTrue(Nuevos.es(obra("serie", "77", hoy)))
            assertFalse(Nuevos.es(obra("serie", "78", LocalDate.now().minusDays(7).toString())))
            // With Modo.SuFecha only the work's own 2001 date is judged, so 603 is not new.
            assertFalse(Nuevos.es(obra("pelicula", "603"), Nuevos.Modo.SuFecha))
        }
    }
}
