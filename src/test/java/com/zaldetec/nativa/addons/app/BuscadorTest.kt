package com.zaldetec.nativa.addons.app

import com.zaldetec.nativa.catalogo.ServidorLocal
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.catalogo.prepararPerfil
import com.zaldetec.nativa.catalogo.tmdbEn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuscadorTest {
    /** What an addon's title search (PedidoDeEnlaces.buscarObras, used by Telegram) gets: films and series from TMDB's
     *  search in the app's language and in English, merged by id with their titles; incomplete while pages remain; cached. */
    @Test
    fun obrasParaLosAddons() {
        prepararPerfil("buscador", "clave1")
        ServidorLocal().use { s ->
            s.rutas["/3/search/movie"] = { 200 to """{"page":1,"total_pages":1,"results":[
                {"id":438631,"title":"Dune","original_title":"Dune"},{"id":null,"title":"Sin id"}]}""" }
            s.rutas["/3/search/tv"] = { 200 to """{"page":1,"total_pages":3,"results":[{"id":90228,"name":"Dune: La profecía","original_name":"Dune: Prophecy"}]}""" }
            tmdbEn(s) {
                val r = runBlocking { obrasDelBuscador(" Dune ") }!!
                assertFalse(r.completo)
                assertEquals(listOf("pelicula/438631" to listOf("Dune"), "serie/90228" to listOf("Dune: La profecía", "Dune: Prophecy")),
                    r.obras.map { "${it.tipo}/${it.tmdb}" to it.titulos })
                val idiomas = listOf(Tmdb.idioma, "en-US").distinct().size
                assertEquals(2 * idiomas, s.de("/3/search/tv").size)
                runBlocking { obrasDelBuscador("dune") }
                assertEquals(3 * idiomas, s.pedidos.size)
            }
        }
    }
}
