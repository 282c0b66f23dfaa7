package com.zaldetec.addon.tutelegram

import com.zaldetec.addon.tutelegram.Nombres.Capitulo
import com.zaldetec.nativa.addons.app.VideoDeTelegram
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NombresTest {
    /** Temporada y capítulo en sus formas escritas; la resolución y el códec no son capítulos. */
    @Test
    fun leeElCapitulo() {
        assertEquals(Capitulo(2, 8), Nombres.capitulo("Serie.S02E08.1080p.mkv"))
        assertEquals(Capitulo(2, 1), Nombres.capitulo("serie 2x01 x264"))
        assertEquals(Capitulo(1, 8), Nombres.capitulo("Serie Capitulo 108"))
        assertEquals(Capitulo(1, 7, temporadaDicha = false), Nombres.capitulo("Serie ep 7"))
        assertNull(Nombres.capitulo("Serie ep 7", estricto = true))
        assertNull(Nombres.capitulo("Serie temporada 2 720"))
        assertEquals(Capitulo(5, 8), Nombres.capitulo("Serie 508"))
    }

    /** El capítulo pedido, con la temporada de la carpeta si el nombre no la dice, o por «08 - Título». */
    @Test
    fun esElCapitulo() {
        assertTrue(Nombres.esElCapitulo(2, 8, "Serie ep 8.mkv", "", "Temporada 2", null))
        assertFalse(Nombres.esElCapitulo(2, 8, "Serie ep 8.mkv", "", "Temporada 3", null))
        assertTrue(Nombres.esElCapitulo(1, 8, "08 - El final.mkv", "", "", "El final"))
        assertFalse(Nombres.esElCapitulo(1, 8, "08 - El final.mkv", "", "", null))
    }

    /** Cuánto se parece el nombre al título; sin título en el nombre cuentan las líneas del texto. */
    @Test
    fun parecido() {
        assertEquals(100, Nombres.parecido("Titanic", "Titanic.1997.1080p.mkv"))
        assertEquals(71, Nombres.parecido("La casa de papel", "LaCasaDePapel.S01E01.mkv"))
        assertEquals(0, Nombres.parecido("Titanic", "Avatar.2009.mkv"))
        assertEquals(95, Nombres.mejorParecido(listOf("Avatar", "Titanic"), "video.mp4", "Titanic 1997\notra cosa"))
    }

    /** Trozos y volúmenes: el fichero entero, su número y si puede ser vídeo. */
    @Test
    fun partesYVideos() {
        assertEquals("a.mkv" to 1, Nombres.parte("a.mkv.001"))
        assertEquals("x.rar" to 2, Nombres.parte("x.part2.rar"))
        assertEquals("y.rar" to 2, Nombres.parte("y.r00"))
        assertEquals("w.arj" to 2, Nombres.parte("w.a01"))
        assertTrue(Nombres.esVideo("a.mkv.001", ""))
        assertFalse(Nombres.esVideo("a.srt.001", ""))
        assertFalse(Nombres.esVideo("x.part2.rar.001", "video/mp4"))
        assertTrue(Nombres.esVideo("x.part2.rar", ""))
        assertTrue(Nombres.esVideo("clip", "video/mp4"))
        assertTrue(Nombres.esTrozo("a.mkv.002", "video/mp4"))
        assertFalse(Nombres.esTrozo("a.srt.002", "video/mp4"))
        assertFalse(Nombres.esTrozo("a.mkv"))
        assertEquals(3, Nombres.totalDePartes("Peli parte 2 de 3"))
        assertEquals(10, Nombres.totalDePartes("Peli [2/10]"))
        assertEquals(0, Nombres.totalDePartes("Peli parte 3 de 2"))
    }

    /** Las subidas se ordenan como en delBuscador: nota, luego tamaño, luego la más reciente. */
    @Test
    fun ordenDeLasSubidas() {
        fun elegido(nombre: String, nota: Int, tamano: Long, fecha: Long) =
            VideoDeTelegram(nombre, tamano, "video/mp4", "", "canal", fecha, "{}").let { AddonTuTelegram.Elegido(nota, tamano, it, listOf(it)) }
        val orden = ElegirPrimeroFechaDescendente(ElegirTamanoDescendente(ElegirNotaDescendente()))
        val subidas = listOf(elegido("a", 90, 1, 1), elegido("b", 90, 2, 0), elegido("c", 95, 0, 0), elegido("d", 90, 2, 5))
        assertEquals(listOf("c", "d", "b", "a"), subidas.sortedWith(orden).map { it.primero.nombre })
    }
}
