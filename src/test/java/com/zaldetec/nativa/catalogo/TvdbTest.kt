/*
 * Tests Tvdb.capitulos against a ServidorLocal. The test swaps Tvdb's private OkHttpClient field
 * "red" by reflection for a redirected client and restores it in finally.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Comunes
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvdbTest {
    /** A series' episodes from TheTVDB with the user's key: one login, the series found by its TMDB id, episodes by
     *  season in the asked language, gaps filled from English, images as full addresses. */
    @Test
    fun capitulosDeTvdb() {
        prepararPerfil("tvdb", "clave1")
        Comunes.valores["tvdb_clave"] = "t1"
        ServidorLocal().use { s ->
            s.rutas["/v4/login"] = { 200 to """{"data":{"token":"tk"}}""" }
            // The first result's movie is null. The series id 81189 comes from the entry holding a
            // series.
            s.rutas["/v4/search/remoteid/1396"] = { 200 to """{"data":[{"movie":null},{"series":{"id":81189}}]}""" }
            // In Spanish, episode 2 has an empty name and overview, and episode 3 has no season.
            s.rutas["/v4/series/81189/episodes/default/spa"] = { 200 to """{"data":{"episodes":[
                {"id":1,"seasonNumber":1,"number":1,"name":"Piloto","overview":"Walt.","image":"/banners/1.jpg","aired":"2008-01-20"},
                {"id":2,"seasonNumber":1,"number":2,"name":"","overview":"","aired":"2008-01-27"},
                {"id":3,"seasonNumber":null,"number":5,"name":"Suelto"}]},"links":{"next":null}}""" }
            // English fills episode 2's gaps, matched by id.
            s.rutas["/v4/series/81189/episodes/default/eng"] = { 200 to """{"data":{"episodes":[
                {"id":2,"seasonNumber":1,"number":2,"name":"Cat's in the Bag...","overview":"Bodies."}]},"links":{"next":null}}""" }
            val campo = Tvdb::class.java.getDeclaredField("red").apply { isAccessible = true }
            val antes = campo.get(null) as OkHttpClient
            campo.set(null, s.desviar(antes))
            try {
                // idiomaDe("es") has to pick the "spa" route, the only Spanish one registered.
                val (temporadas, id) = runBlocking { Tvdb.capitulos("1396", null, Tvdb.idiomaDe("es")) }!!
                assertEquals(81189, id)
                val t1 = temporadas.getValue(1)
                // One season with two episodes: the seasonless episode is left out.
                assertEquals(listOf(1, 2), temporadas.keys.toList().let { listOf(it.size, t1.length()) })
                assertEquals("Piloto", t1.getJSONObject(0).getString("name"))
                // The relative image path becomes a full artworks address.
                assertEquals("https://artworks.thetvdb.com/banners/1.jpg", t1.getJSONObject(0).getString("still_path"))
                assertEquals(listOf("Cat's in the Bag...", "Bodies."), t1.getJSONObject(1).let { listOf(it.getString("name"), it.getString("overview")) })
                // The second call passes the known id 81189.
                runBlocking { Tvdb.capitulos("1396", null, "spa", 81189) }
                // Two calls, but only one login, so the token is kept.
                assertEquals(1, s.de("/v4/login").size)
                // The first POST body is the login, carrying the key t1.
                assertTrue(s.cuerpos.first().contains("t1"))
            } finally { campo.set(null, antes) }
        }
    }
}
