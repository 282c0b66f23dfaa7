package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Datos
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmdbTest {
    private fun ficha(id: Int, titulo: String) =
        """{"id":$id,"title":"$titulo","overview":"…","genres":[{"id":28,"name":"Action"}],"release_date":"1999-03-30","popularity":50,"status":"Released"}"""

    /** Opening a film's details with a TMDB key: asked once with the key, then served from the cache, which is written to tmdb.json. */
    @Test
    fun fichaConClaveYCache() {
        val ctx = prepararPerfil("tmdb", "clave1")
        ServidorLocal().use { s ->
            s.rutas["/3/movie/603"] = { 200 to ficha(603, "The Matrix") }
            tmdbEn(s) {
                assertEquals("The Matrix", runBlocking { Tmdb.traer("movie/603") }?.optString("title"))
                assertEquals("The Matrix", runBlocking { Tmdb.traer("movie/603") }?.optString("title"))
                val pedido = s.de("/3/movie/603").single()
                assertTrue(pedido, "api_key=clave1" in pedido && "language=en-US" in pedido)
                Tmdb.guardar()
                assertTrue(File(ctx.cacheDir, "tmdb.json").readText().contains("The Matrix"))
            }
        }
    }

    /** A 429 is retried; a failed refresh keeps the stored record; a 404 gives no record. */
    @Test
    fun fallosDeTmdb() {
        prepararPerfil("tmdb", "clave1")
        ServidorLocal().use { s ->
            var veces = 0
            s.rutas["/3/movie/605"] = { if (veces++ == 0) 429 to "{}" else 200 to ficha(605, "Reloaded") }
            tmdbEn(s) {
                assertEquals("Reloaded", runBlocking { Tmdb.traer("movie/605") }?.optString("title"))
                assertEquals(2, s.de("/3/movie/605").size)
                s.rutas["/3/movie/605"] = { 500 to "{}" }
                assertEquals("Reloaded", runBlocking { Tmdb.traer("movie/605", true) }?.optString("title"))
                assertEquals(3, s.de("/3/movie/605").size)
                assertNull(runBlocking { Tmdb.traer("movie/606") })
            }
        }
    }

    /** A series whose cards come from an addon, while its IMDb id cannot be asked: the seasons fall back to ours instead of failing. */
    @Test
    fun serieDeAddonSinIdDeImdb() {
        prepararPerfil("addon")
        ServidorLocal().use { s ->
            s.rutas["/a/manifest.json"] = { 200 to """{"id":"org.meta","name":"Meta","resources":["meta"],"types":["series"],"idPrefixes":["tt"]}""" }
            Datos.guardarYa("addons", JSONObject())
            Addons.cargar()
            runBlocking { Addons.anadir("${s.url}/a") }
            Proveedores.poner("serie", Proveedores.ADDON + Proveedores.addonsDeMetadatos("serie").single().url)
            assertNull(runBlocking { Tmdb.temporadasDeTvdb("1399") })
        }
    }
}
