/*
 * Tests the catalogue settings: each profile keeps its own copy, which starts from the default set
 * and keeps its edits after switching profiles. Favourites toggle titles by hand. An own
 * collection mixes its hand-added titles with the results of its TMDB discover rules, minus the
 * titles removed. Both tests run against a local server through tmdbEn.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogosTest {
    /** Each profile keeps its own catalogues: a new one starts with the factory set, an edit stays with its profile. */
    @Test
    fun cadaPerfilConLosSuyos() {
        prepararPerfil("uno")
        val conf = Catalogos.leer()
        // A fresh profile reads the default set, still marked porAsentar.
        assertTrue(conf.porAsentar)
        conf.deId("mejores_serie")!!.visible = false
        val version = Catalogos.version
        Catalogos.guardar(conf)
        // Each save increases version by one.
        assertEquals(version + 1, Catalogos.version)
        Datos.vaciar()  // the profile's pending save is written before switching, as when the app pauses
        Ajustes.cargar("dos")
        // A new profile starts from the defaults, untouched by the first profile's edit.
        assertTrue(Catalogos.leer().let { it.porAsentar && it.deId("mejores_serie")!!.visible })
        Ajustes.cargar("uno")
        // Back on the first profile, the hidden catalogue and its saved state return.
        assertTrue(Catalogos.leer().let { !it.porAsentar && !it.deId("mejores_serie")!!.visible })
    }

    /** Favourites toggle by hand; an own collection mixes its titles by hand with its rules (TMDB discover), minus what was removed. */
    @Test
    fun colecciones() {
        prepararPerfil("colecciones", "clave1")
        ServidorLocal().use { s ->
            s.rutas["/3/movie/680"] = { 200 to """{"id":680,"title":"Pulp Fiction","genres":[],"overview":"…","popularity":70}""" }
            s.rutas["/3/discover/movie"] = { 200 to """{"page":1,"total_pages":1,"total_results":2,"results":[
                {"id":603,"title":"The Matrix","popularity":90},{"id":604,"title":"Reloaded","popularity":50}]}""" }
            tmdbEn(s) {
                val fav = Catalogos.favoritas()!!.id
                // true when the title is added, false when the same call removes it.
                assertTrue(Catalogos.alternarEnColeccion(fav, "tv/1396"))
                assertFalse(Catalogos.alternarEnColeccion(fav, "tv/1396"))
                Catalogos.quitarDeColeccion(fav, "tv/1396")
                // Removing a title that is no longer there leaves both manual and quitados empty.
                assertTrue(Catalogos.favoritas()!!.let { it.manual.isEmpty() && it.quitados.isEmpty() })

                val conf = Catalogos.leer()
                // Acción is sent to discover as genre 28.
                val col = Catalogos.nuevaColeccion().apply { tipo = "pelicula"; filtros = Filtros(generos = mutableListOf("Acción")) }
                conf.colecciones.add(col)
                Catalogos.guardar(conf)
                // 680 is added by hand; 604 will be removed from the rule results.
                assertTrue(Catalogos.alternarEnColeccion(col.id, "movie/680"))
                Catalogos.quitarDeColeccion(col.id, "movie/604")
                val (fuente, nombre) = Catalogos.fuenteColeccion(col.id)!!
                assertEquals("Nueva colección", nombre)
                val obras = runBlocking { fuente!!.mas(20) }
                // The discover results without 604 come first, then the hand-added title.
                assertEquals(listOf("The Matrix", "Pulp Fiction"), obras.map { it.titulo })
                // The collection's rules cost one discover request.
                assertTrue(s.de("/3/discover/movie").single().contains("with_genres=28"))
            }
        }
    }
}
