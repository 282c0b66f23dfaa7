package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.nav.Grupo
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.Vista
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class ExplorarTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /**
     * Explorar: «Buscar» runs the search with the filters on screen (offline: TMDB gives nothing, so the count
     * is zero); «Limpiar filtros» drops the results.
     */
    @Test
    fun buscarConLosFiltrosYLimpiar() {
        val a = AppEnMarcha(sinCuenta = true, conRed = false)
        a.pulsar("Explorar")
        a.esperar { assertEquals(Vista.Explorar, a.app.vista) }
        assertNull(EstadoExplorar.buscado)
        pulsarEn(a, "buscar", "Buscar")
        a.esperar {
            assertEquals(EstadoExplorar.f, EstadoExplorar.buscado)
            assertEquals("0 resultados", EstadoExplorar.cuenta)
            assertFalse(EstadoExplorar.buscando)
        }
        pulsarEn(a, "buscar", "Limpiar filtros")
        a.esperar { assertNull(EstadoExplorar.buscado); assertEquals("", EstadoExplorar.cuenta) }
    }

    /** Explorar by a person (TMDB's stand-in: Ana Belmonte is in six works): the count is all of them, not what is left after the first page. */
    @Test
    fun porPersonaCuentaTodasSusObras() = AppEnMarcha.conTmdb { a ->
        EstadoExplorar.poner(FiltrosExplorar(personas = listOf("305" to "Ana Belmonte")))
        a.pulsar("Explorar")
        a.esperar { assertEquals(Vista.Explorar, a.app.vista) }
        pulsarEn(a, "buscar", "Buscar")
        a.esperar { assertEquals(6, EstadoExplorar.obras.size); assertEquals("6 resultados", EstadoExplorar.cuenta) }
        pulsarEn(a, "buscar", "Limpiar filtros")
        a.esperar { assertNull(EstadoExplorar.buscado) }
        // The total of this start's last discover lives on in memory, and an offline search reads it.
        com.zaldetec.nativa.catalogo.Tmdb.ultimoTotal = 0
    }

    /** Presses the element [nombre] of the group [grupo] (the menu has one of the same name). */
    private fun pulsarEn(a: AppEnMarcha, grupo: String, nombre: String) {
        fun hallar(n: Nodo?): Nodo? = when {
            n == null -> null
            n.nombre == grupo && n is Grupo -> n
            n is Grupo -> n.lista.firstNotNullOfOrNull { hallar(it) }
            else -> null
        }
        a.pulsar(nombre) { hallar(a.app.nav.motor.raiz) }
    }
}
