package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ServidorLocal
import com.zaldetec.nativa.catalogo.tmdbEn
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.ui.Vista
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class ColeccionesTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** «Añadir a colección…» puts a title in Favoritas; the collection's screen then shows it (its TMDB record from the cache). */
    @Test
    fun anadirAFavoritasYVerla() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "genres": [], "release_date": "1999-03-31"}}""")
        val fav = requireNotNull(Catalogos.favoritas())
        menuColecciones(a.app, "movie/603", "Matrix")
        a.pulsar("colección:${fav.id}")
        a.esperar { assertTrue("movie/603" in Catalogos.favoritas()!!.manual); assertEquals("Añadido a Favoritas: Matrix", a.app.aviso?.first) }
        a.pulsar("colecciones: cerrar")
        a.app.ir(Vista.ColeccionV(fav.id))
        a.esperar { assertNotNull(a.app.nav.buscar("Matrix")) }
    }

    /** «Grandes sagas» brings TMDB's collections ten at a time, the empty ones left out, and puts the focus on the first. */
    @Test
    fun sagasDeTmdbConElFocoEnLaPrimera() {
        val a = AppEnMarcha(sinCuenta = true)
        ServidorLocal().use { s ->
            Comunes.valores["tmdb_clave"] = "clave1"
            s.rutas["/3/collection/10"] = { 200 to """{"id": 10, "name": "Star Wars - Colección", "parts": [{"id": 11, "title": "La guerra de las galaxias"}]}""" }
            tmdbEn(s) {
                a.app.ir(Vista.ColeccionV("sagas"))
                a.esperar { assertEquals("Star Wars", a.app.nav.foco?.nombre) }
                a.esperar { assertTrue(s.de("/3/collection/2248").isNotEmpty()) }
            }
        }
    }
}
