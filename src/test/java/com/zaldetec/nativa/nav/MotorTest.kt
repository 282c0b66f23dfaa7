package com.zaldetec.nativa.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The focus engine's rules: which element comes next in each direction, lines of a row, layers, exits and the way back. */
class MotorTest {
    private fun els(vararg n: String) = n.map { Elemento(it) }.toTypedArray()

    /** A bar (column) left of a content column of rows: arrows move inside a row, across rows, and to the bar. */
    @Test
    fun siguientePorDireccion() {
        val barra = Grupo(Tipo.COLUMNA, "barra").anadir(*els("Inicio", "Películas"))
        val fila1 = Grupo(Tipo.FILA, "fila1").anadir(*els("a1", "a2", "a3"))
        val fila2 = Grupo(Tipo.FILA, "fila2").anadir(*els("b1", "b2"))
        val contenido = Grupo(Tipo.COLUMNA, "contenido").anadir(fila1, fila2)
        val raiz = Grupo(Tipo.FILA, "raiz").anadir(barra, contenido)
        val m = Motor()
        m.poner(raiz)
        assertEquals("Inicio", m.foco?.nombre)
        m.mover(Dir.ABAJO); assertEquals("Películas", m.foco?.nombre)
        m.mover(Dir.DERECHA); assertEquals("a1", m.foco?.nombre)
        m.mover(Dir.DERECHA); m.mover(Dir.DERECHA); assertEquals("a3", m.foco?.nombre)
        assertFalse("at the row's end there is nothing further right", m.mover(Dir.DERECHA))
        m.mover(Dir.ABAJO); assertEquals("b1", m.foco?.nombre)
        m.mover(Dir.IZQUIERDA); assertEquals("Inicio", m.foco?.nombre)
        // An inactive element is skipped.
        (barra.hijos[1] as Elemento).activo = false
        assertFalse(m.mover(Dir.ABAJO))
    }

    /** A wrapped row: vertical moves go to the next visual line, to the child nearest in x; sideways moves stay on the line. */
    @Test
    fun lineasDeUnaFila() {
        val e = els("c0", "c1", "c2", "c3", "c4")
        val x = mapOf("c0" to 0f, "c1" to 100f, "c2" to 200f, "c3" to 10f, "c4" to 190f)
        val y = mapOf("c0" to 0f, "c1" to 0f, "c2" to 0f, "c3" to 40f, "c4" to 40f)
        val fila = Grupo(Tipo.FILA, "rejilla").anadir(*e)
        val m = Motor(posicion = { x.getValue(it.nombre) }, linea = { y.getValue(it.nombre) })
        m.poner(fila, e[2])
        m.mover(Dir.ABAJO); assertEquals("c4", m.foco?.nombre)
        m.mover(Dir.ARRIBA); assertEquals("c2", m.foco?.nombre)
        assertFalse("c2 ends the first line", m.mover(Dir.DERECHA))
        assertEquals(listOf(0, 0, 1, 1), LineasDeFila.de(listOf(0f, 10f, 40f, 45f)))
    }

    /** A grid: down from a cell with no cell below goes to the last one. */
    @Test
    fun rejillaConFilaCorta() {
        val e = els("0", "1", "2", "3", "4")
        val g = Grupo(Tipo.REJILLA, "g", columnas = 3).anadir(*e)
        val m = Motor(); m.poner(g, e[2])
        m.mover(Dir.ABAJO); assertEquals("4", m.foco?.nombre)
        assertFalse("no wrapping sideways", m.mover(Dir.DERECHA))
    }

    /** A layer on top takes the focus; closing it gives back the focus it had. */
    @Test
    fun capasAbrirYCerrar() {
        val base = els("x", "y")
        val m = Motor(); m.poner(Grupo(Tipo.FILA).anadir(*base), base[1])
        val dialogo = els("Sí", "No")
        m.abrir(Grupo(Tipo.COLUMNA).anadir(*dialogo))
        assertSame(dialogo[0], m.foco)
        assertTrue(m.encima)
        assertFalse("the layer below is not reachable", m.mover(Dir.DERECHA))
        assertTrue(m.cerrar())
        assertSame(base[1], m.foco)
        assertFalse(m.cerrar())
    }

    /** A declared exit wins over the sibling; a node with volver sends focus back where it was entered from. */
    @Test
    fun salidasYVuelta() {
        val arriba = Grupo(Tipo.FILA, "arriba").anadir(*els("t1", "t2", "t3"))
        val abajo = Grupo(Tipo.FILA, "abajo").anadir(*els("d1", "d2", "d3"))
        abajo.volver = true
        val raiz = Grupo(Tipo.COLUMNA).anadir(arriba, abajo)
        val m = Motor(); m.poner(raiz, arriba.hijos[2] as Elemento)
        m.mover(Dir.ABAJO); assertEquals("d1", m.foco?.nombre)
        m.mover(Dir.DERECHA)
        m.mover(Dir.ARRIBA); assertEquals("back to where it came from", "t3", m.foco?.nombre)
        arriba.salidas[Dir.ABAJO] = abajo.hijos[1]
        m.mover(Dir.ABAJO); assertEquals("d2", m.foco?.nombre)
    }

    /** An element's own key handler takes the arrow first. */
    @Test
    fun alTeclaTomaLaFlecha() {
        val e = els("a", "b")
        var pedida: Dir? = null
        e[0].alTecla = { d -> pedida = d; d == Dir.DERECHA }
        val m = Motor(); m.poner(Grupo(Tipo.FILA).anadir(*e))
        assertTrue(m.mover(Dir.DERECHA))
        assertEquals(Dir.DERECHA, pedida)
        assertEquals("a", m.foco?.nombre)
    }
}
