package com.zaldetec.nativa.telegram

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasTest {
    private fun grupos(vararg nombres: String) =
        ReglasPartes.juntar(nombres.toList()).map { Triple(it.nombre, it.indices, it.falta) }

    /** Cada forma de partir un fichero se junta en un grupo, con sus volúmenes en orden. */
    @Test
    fun juntaLasPartes() {
        assertEquals(listOf(Triple("Peli.mkv", listOf(1, 0), ""), Triple("otra.mkv", listOf(2), "")),
            grupos("Peli.mkv.002", "peli.mkv.001", "otra.mkv"))
        assertEquals(listOf(Triple("x.rar", listOf(1, 0), "")), grupos("x.part2.rar", "x.part1.rar"))
        // El .rar va antes del .r00; el .zip, detrás de sus .zNN.
        assertEquals(listOf(Triple("y.rar", listOf(1, 0), "")), grupos("y.r00", "y.rar"))
        assertEquals(listOf(Triple("z.zip", listOf(1, 2, 0), "")), grupos("z.zip", "z.z01", "z.z02"))
        // Los .aNN solo son volúmenes si está su .arj.
        assertEquals(listOf(Triple("w.arj", listOf(1, 0), "")), grupos("w.a01", "w.arj"))
        assertEquals(listOf(Triple("v.a01", listOf(0), "")), grupos("v.a01"))
    }

    /** Lo que no sale entero se queda fuera, diciendo qué le falta. */
    @Test
    fun soloSalenLasEnteras() {
        assertEquals(listOf(Triple("p.mkv", listOf(0, 1), "faltan partes (hay [1, 3])")), grupos("p.mkv.001", "p.mkv.003"))
        assertEquals("volumen suelto de un RAR partido: faltan los demás", grupos("s.part3.rar").single().third)
        assertEquals(listOf("bien.mkv"), ReglasPartes.queSalen(listOf("p.mkv.001", "p.mkv.003", "s.part3.rar", "bien.mkv")).map { it.nombre })
        assertEquals("a.mkv" to 7, ReglasPartes.parte("a.mkv.007"))
        assertEquals(null, ReglasPartes.parte("a.mkv"))
    }

    @Test
    fun seguidasDesdeCeroOUno() {
        assertTrue(ReglasPartes.seguidas(listOf(0, 1, 2)))
        assertTrue(ReglasPartes.seguidas(listOf(1, 2, 3)))
        assertTrue(ReglasPartes.seguidas(listOf(5)))
        assertFalse(ReglasPartes.seguidas(listOf(2, 3)))
        assertFalse(ReglasPartes.seguidas(listOf(1, 1, 2)))
    }

    /** El aviso de espera cambia a los 15 s. */
    @Test
    fun textoDeEspera() {
        assertEquals(ReglasEsperaBot.PIDIENDO, ReglasEsperaBot.INSTANCE.texto(14))
        assertEquals(ReglasEsperaBot.PREPARANDO, ReglasEsperaBot.INSTANCE.texto(ReglasEsperaBot.PRIMERO_S))
    }
}
