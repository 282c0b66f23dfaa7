/*
 * Tests a search described in words, run through a self-hosted model reached by its address
 * without a key. The model's answer is embedded in prose and gives a genre, a year range and one
 * example title. The test then expects the summary to be reported through the callback, the
 * example to come first, and the discover results to follow without repeating it.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Comunes
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuscarConIaTest {
    /** A described search through a self-hosted model ("otro": its address, no key): the model's reading becomes
     *  TMDB discover filters, its examples are looked up first, and the discover titles follow. */
    @Test
    fun buscaLoDescrito() {
        prepararPerfil("ia", "clave1")
        ServidorLocal().use { s ->
            Comunes.valores["ia"] = mapOf("proveedor" to "otro", "direccion" to s.url + "/v1/")
            // The reading the model returns: a genre, years 1970 to 1989, one example and a
            // summary.
            val entendido = JSONObject("""{"es_titulo":false,"tipo":"pelicula","generos":["Terror"],"temas":[],
                "desde":1970,"hasta":1989,"pais":null,"idioma":null,
                "ejemplos":[{"titulo":"Halloween","año":1978,"tipo":"pelicula"}],"resumen":"Películas · terror · 1970-1989"}""")
            // The JSON is wrapped in text, so it must be found inside the reply rather than parsed
            // whole.
            s.rutas["/v1/chat/completions"] = { 200 to JSONObject().put("choices", JSONArray().put(
                JSONObject().put("message", JSONObject().put("content", "Aquí va: $entendido")))).toString() }
            s.rutas["/3/search/movie"] = { 200 to """{"results":[{"id":948,"title":"Halloween","release_date":"1978-10-25"}]}""" }
            // Discover also returns 948, the example's id.
            s.rutas["/3/discover/movie"] = { 200 to """{"page":1,"total_pages":1,"results":[{"id":948,"title":"Halloween"},
                {"id":1091,"title":"The Thing"},{"id":377,"title":"A Nightmare on Elm Street"}]}""" }
            tmdbEn(s) {
                assertTrue(BuscarConIa.lista())
                // Set by the callback with the model's summary.
                var dicho = ""
                val r = runBlocking { BuscarConIa.buscar("pelis de miedo de los 70 y 80") { dicho = it } }!!
                assertEquals("Películas · terror · 1970-1989", dicho)
                // The example comes first and appears once, although discover returned it too.
                assertEquals(listOf(948L, 1091L, 377L), r.lista.map { it.optLong("id") })
                val pedido = JSONObject(s.cuerpos.first())
                // messages[1] carries the user's text as typed.
                assertEquals("pelis de miedo de los 70 y 80", pedido.getJSONArray("messages").getJSONObject(1).getString("content"))
                // Terror becomes genre 27, and the years become the first and last day of the
                // range.
                assertTrue(s.de("/3/discover/movie").first().let {
                    "with_genres=27" in it && "primary_release_date.gte=1970-01-01" in it && "primary_release_date.lte=1989-12-31" in it })
            }
        }
    }
}
