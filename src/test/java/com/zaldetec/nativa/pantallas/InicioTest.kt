package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.nav.Grupo
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.Vista
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class InicioTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /**
     * Offline, with every catalogue in Inicio: the rows «Descargadas» (Local) and «Seguir viendo películas»
     * (a film half seen) come from this device's data.
     */
    @Test
    fun filasSinConexionDeLocalYSeguir() {
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        assertTrue(Red.sinConexion)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "release_date": "1999-03-31"},
            "movie/604": {"id": 604, "title": "Matrix Reloaded", "release_date": "2003-05-15", "runtime": 138}}""")
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        Progreso.poner(QueVer("pelicula", "604", "Matrix Reloaded"), 600.0, 2400.0, null)
        Ajustes.poner("catalogos", mapOf("disposicion" to "todo"))
        a.app.ir(Vista.Peliculas); a.correr(300)
        a.app.ir(Vista.Inicio)
        a.esperar { assertNotNull(a.app.nav.buscar("Matrix")); assertNotNull(a.app.nav.buscar("Matrix Reloaded")) }
        assertNull(a.app.video)
    }

    /** On the phone (Inicio in one column), OK on a poster of a row (the film in Local, offline) opens its title page. */
    @Test
    @Config(qualifiers = "w400dp-h800dp-port-xhdpi-finger")
    fun okEnUnCartelAbreSuFicha() {
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "release_date": "1999-03-31"}}""")
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        Ajustes.poner("catalogos", mapOf("disposicion" to "todo"))
        a.app.ir(Vista.Buscar); a.correr(300)
        a.app.ir(Vista.Inicio)
        a.pulsar("Matrix")
        a.esperar { assertEquals(Vista.Ficha("pelicula", "603"), a.app.vista) }
    }

    /** TV: the focus on a poster of «Seguir viendo» opens nothing; OK on it goes on playing it (the film in Local). */
    @Test
    fun seguirViendoSoloAbreConOk() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "release_date": "1999-03-31", "runtime": 136}}""")
        a.ponerEnLocal("00aa11bb22cc33dd", "pelicula", "603", "Matrix", "peli.mp4")
        Progreso.poner(QueVer("pelicula", "603", "Matrix"), 600.0, 2400.0, null)
        a.app.ir(Vista.Peliculas); a.correr(300)
        a.app.ir(Vista.Inicio)
        // The poster of the «Seguir viendo» row (the film is also in other rows of Inicio).
        fun fila(n: Nodo?): Nodo? = (n as? Grupo)?.let { g -> if (g.nombre.startsWith("Seguir viendo")) g else g.lista.firstNotNullOfOrNull { fila(it) } }
        a.pulsar("Matrix") { fila(a.app.nav.motor.raiz) }
        a.esperar { assertEquals("peli.mp4", a.app.video?.sesion?.fichero) }
        assertEquals(Vista.Inicio, a.app.vista)
        a.app.cerrarVideo()
        a.esperar { check(!a.app.viendo) }
    }

    /** «Ver todo» on the row of a collection put on Inicio opens that collection, with its name and its titles. */
    @Test
    fun verTodoDeUnaColeccionEnInicio() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerFichas("""{"movie/603": {"id": 603, "title": "Matrix", "genres": [], "release_date": "1999-03-31"}}""")
        val conf = Catalogos.leer()
        val col = Catalogos.nuevaColeccion().apply { que = "mano"; manual = listOf("movie/603") }
        conf.colecciones += col
        conf.lista.add(0, Catalogo("c_mia", col.nombre, "ambas", "otro", true, "coleccion").also { it.resto["coleccion"] = col.id })
        Catalogos.guardar(conf)
        a.app.ir(Vista.Peliculas); a.correr(300)
        a.app.ir(Vista.Inicio)
        a.pulsar("Nueva colección: ver todo")
        a.esperar { assertEquals(Vista.ColeccionV("cat:c_mia"), a.app.vista); assertTrue(a.seVe("Nueva colección")); assertNotNull(a.app.nav.buscar("Matrix")) }
    }

    /** A wrong TMDB key saved, then the right one typed in Ajustes → Conexiones: once Ajustes closes, Inicio's rows load from TMDB (its stand-in). */
    @Test
    fun claveDeTmdbCorregida() {
        AppEnMarcha.conTmdb { a ->
            Comunes.poner("tmdb_clave", "clavemala9")
            // Inicio's rows asked with it and were refused.
            a.esperar { check(ShadowLog.getLogs().any { "HTTP 401" in it.msg }) }
            a.pulsar("Ajustes")
            a.pulsar("pestaña conexiones")
            a.pulsar("Clave de TMDB")
            a.esperar { check(a.escribiendo()) }
            repeat(10) { a.tecla(KeyEvent.KEYCODE_DEL) }
            a.teclear("clavetmdb1")
            a.tecla(KeyEvent.KEYCODE_ENTER)
            a.esperar { assertEquals("clavetmdb1", Comunes.clave("tmdb_clave")) }
            a.tecla(KeyEvent.KEYCODE_BACK)
            a.esperar { assertEquals(0, a.app.capas.size); assertNotNull(a.app.nav.buscar("El jardín de los relojes")) }
        }
    }

    /** The carousel from the library: away from Inicio one title is removed and another saved; back on Inicio the carousel has the new one, not the removed one. */
    @Test
    fun portadaSinElTituloQuitado() {
        val a = AppEnMarcha(sinCuenta = true)
        Ajustes.poner("carrusel_portada", true)
        Ajustes.poner("carrusel_origen", "biblioteca")
        fun guardado(tmdb: String, titulo: String) = Guardado("pelicula/$tmdb", "pelicula", tmdb, titulo, null, 1L)
        Biblioteca.cambiar(guardado("603", "Matrix"))
        Biblioteca.cambiar(guardado("604", "Matrix Reloaded"))
        a.app.ir(Vista.Peliculas); a.correr(300)
        a.app.ir(Vista.Inicio)
        a.esperar { assertEquals(setOf("Matrix", "Matrix Reloaded"), Portadas.lista.map { it.first.titulo }.toSet()) }
        a.app.ir(Vista.Peliculas); a.correr(300)
        Biblioteca.cambiar(guardado("603", "Matrix"))
        Biblioteca.cambiar(guardado("605", "Matrix Revolutions"))
        a.app.ir(Vista.Inicio)
        a.esperar { assertEquals(setOf("Matrix Reloaded", "Matrix Revolutions"), Portadas.lista.map { it.first.titulo }.toSet()) }
    }
}
