/*
 * Checks channel favourites, recents and locks on three channels that canales() builds in source
 * f1. Planes.deUnaPrueba forces the plan before each gated step. fin clears that plan and closes
 * Directo, so the next test starts with no plan and no open player. The lock test also goes
 * through Pin and Comunes, and opens channels with abrirCanal against an App with no screen.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.ui.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourites, recents and locks over the channels, with the plan gates and the parental PIN. */
@RunWith(RobolectricTestRunner::class)
class CanalesTest {
    @After fun fin() { Planes.deUnaPrueba = null; Directo.cerrar() }

    /**
     * Resets the TV store and loads a and b in group Cine and c in Noticias. Each name is the key
     * in upper case, and rows come back in idsDeFuentes order, which the destructuring in every
     * test relies on.
     */
    private fun canales(): List<FilaCanal> {
        PruebaTv.iniciar(FuenteTv("f1", FuenteTv.TIPO_M3U, "F"))
        PruebaTv.base.reponerCanales("f1") { e ->
            for ((clave, grupo) in listOf("a" to "Cine", "b" to "Cine", "c" to "Noticias"))
                e.poner(clave, clave.uppercase(), grupo, "", null, "", "", "http://a.tv/$clave", emptyMap(), null, emptyMap())
        }
        return PruebaTv.base.idsDeFuentes(listOf("f1")).map { Canales.fila(it)!! }
    }

    /** Without an account ★, own lists and sports are closed (and list nothing, and ★ can't be set); Lite opens ★; Lite+ all. */
    @Test
    fun vistasSegunElPlan() {
        val (a, b) = canales()
        // The favourite is stored directly as a "source|key" string, before any plan allows ★ to
        // be set.
        Ajustes.poner("tv_favoritos", listOf("f1|a"))
        val vistas = listOf(Canales.FAVORITOS, "l:1", Canales.DEPORTES + "todos")
        Planes.deUnaPrueba = "sin_cuenta"
        // Without an account all three views are closed: favourites, the own-list view "l:1" and
        // sports.
        assertEquals(listOf(Planes.Que.FAVORITOS, Planes.Que.MIS_LISTAS, Planes.Que.DEPORTES), vistas.map { Canales.cerrado(it) })
        // Favourites exist in Ajustes but list nothing while the view is closed.
        assertEquals(0, Canales.ids(Canales.FAVORITOS).size)
        assertFalse(Canales.alternarFavorito(b))
        Planes.deUnaPrueba = "lite"
        assertEquals(listOf(null, Planes.Que.MIS_LISTAS, Planes.Que.DEPORTES), vistas.map { Canales.cerrado(it) })
        assertTrue(Canales.alternarFavorito(b))
        // The newly added b goes after the a that was already stored.
        assertEquals(listOf(a.id, b.id), Canales.ids(Canales.FAVORITOS).toList())
        // alternarFavorito returns false when toggling removes the channel; favoritos() then holds
        // only b.
        assertFalse(Canales.alternarFavorito(a))
        assertEquals(listOf("f1|b"), Canales.favoritos())
        Planes.deUnaPrueba = "lite_plus"
        assertEquals(listOf(null, null, null), vistas.map { Canales.cerrado(it) })
    }

    /** Recents: the last seen first, without repeats. */
    @Test
    fun recientes() {
        val (a, b) = canales()
        // The visits go a, b, a, and the result is [a, b]: the latest visit is first and a's
        // earlier entry is dropped.
        Canales.apuntarReciente(a); Canales.apuntarReciente(b); Canales.apuntarReciente(a)
        assertEquals(listOf(a.id, b.id), Canales.ids(Canales.RECIENTES).toList())
    }

    /** A locked channel (itself or its group) asks for the PIN when one is set, unless it was entered recently. */
    @Test
    fun bloqueoConPin() {
        val (a, b, c) = canales()
        val ids = longArrayOf(a.id, b.id, c.id)
        Canales.bloquearCanal(a, true)
        Canales.bloquearGrupo("f1", "Noticias", true)
        // a is locked by itself and c through its group Noticias; b stays unlocked.
        assertEquals(listOf(true, false, true), listOf(a, b, c).map { Canales.bloqueado(it) })
        // Pin's private static field puesto is set to 0 through reflection before any channel is
        // opened.
        Pin::class.java.getDeclaredField("puesto").apply { isAccessible = true }.setLong(null, 0L)
        val app = App(null)
        // Index 2 is c, which is locked, but it opens because no pin_parental is set yet.
        abrirCanal(app, ids, 2, "todos", "Todos")
        assertEquals(2, Directo.abierto?.indice)
        Directo.cerrar()
        Comunes.valores["pin_parental"] = "1234"
        abrirCanal(app, ids, 2, "todos", "Todos")
        assertNull(Directo.abierto)
        // With a PIN set, opening c leaves Directo empty and puts one layer on the app instead.
        assertEquals(1, app.capas.size)
        assertTrue(PruebaTv.esperar { Pin.vale("1234") })
        // After Pin.vale accepts the PIN, a opens at index 0 without being asked, although it is
        // locked too.
        abrirCanal(app, ids, 0, "todos", "Todos")
        assertEquals(0, Directo.abierto?.indice)
    }
}
