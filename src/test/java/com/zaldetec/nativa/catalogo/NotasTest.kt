/*
 * Checks Notas' MDBList ratings against a ServidorLocal. The test swaps Notas' private static
 * OkHttpClient field "red" by reflection for a client redirected to the server, and restores it in
 * finally so later tests get the original. It then covers fetching, caching, the average and a
 * 429.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Comunes
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotasTest {
    /** MDBList ratings with the user's key: fetched once and cached; the shown average mixes the chosen sources with TMDB's; a 429 pauses that key. */
    @Test
    fun notasDeMdblist() {
        prepararPerfil("notas", "clave1")
        Comunes.valores["mdblist_clave"] = "m1"
        ServidorLocal().use { s ->
            s.rutas["/tmdb/movie/603"] = { 200 to """{"ratings":[{"source":"imdb","value":8.7,"score":87},
                {"source":"tomatoes","value":83,"score":null},{"source":"letterboxd","value":4.1,"score":null},
                {"source":"tmdb","value":8.2},{"source":"metacritic","value":null}]}""" }
            // ServidorLocal adds Retry-After 0 to any 429.
            s.rutas["/tmdb/show/1396"] = { 429 to "{}" }
            val campo = Notas::class.java.getDeclaredField("red").apply { isAccessible = true }
            val antes = campo.get(null) as OkHttpClient
            campo.set(null, s.desviar(antes))
            try {
                assertTrue(Notas.faltan("pelicula", "603"))
                val notas = runBlocking { Notas.deMdblist("pelicula", "603") }
                // Only sources with a value are kept, and tomatoes is shown with " %". tmdb and
                // metacritic are absent.
                assertEquals(mapOf("imdb" to "8.7", "tomatoes" to "83 %", "letterboxd" to "4.1"), notas)
                assertEquals(notas, runBlocking { Notas.deMdblist("pelicula", "603") })
                assertTrue(s.de("/tmdb/movie/603").single().contains("apikey=m1"))
                assertFalse(Notas.faltan("pelicula", "603"))
                // (8.7 + 8.3 + 8.2 letterboxd×2 + 8.0 TMDB) / 4
                assertEquals((8.7 + 8.3 + 8.2 + 8.0) / 4, Notas.media("pelicula", "603", 8.0), 0.001)
                assertEquals(emptyMap<String, String>(), runBlocking { Notas.deMdblist("serie", "1396") })
                assertEquals(emptyMap<String, String>(), runBlocking { Notas.deMdblist("serie", "1396") })
                assertEquals(1, s.de("/tmdb/show/1396").size)
            } finally { campo.set(null, antes) }
        }
    }
}
