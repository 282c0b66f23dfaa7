package com.zaldetec.nativa.tv

import com.zaldetec.nativa.datos.Ajustes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The channel store: duplicate merging (Juntar), the queries of the TV screens and the crossing with the guides. */
@RunWith(RobolectricTestRunner::class)
class BaseTvTest {
    private fun BaseTv.Escritura.canal(clave: String, nombre: String, grupo: String = "", tvgId: String = "") =
        poner(clave, nombre, grupo, "", null, tvgId, "", "http://a.tv/$clave", emptyMap(), null, emptyMap())

    private fun ids(b: BaseTv, vararg claves: String) = claves.map { b.idsDeClaves(listOf("f1|$it")).single() }.toLongArray()

    /** Repeats by tvg-id or normalized name point at the first; with tv_juntar they hide and count as it, without it all show. */
    @Test
    fun juntarRepetidos() {
        PruebaTv.iniciar(FuenteTv("f1", FuenteTv.TIPO_M3U, "F"))
        val b = PruebaTv.base
        b.reponerCanales("f1") { e ->
            e.canal("a", "La 1 HD", tvgId = "la1.es"); e.canal("b", "Cuatro"); e.canal("c", "La 1", tvgId = "LA1.ES ")
            e.canal("d", "CUATRO (backup)"); e.canal("a", "Otra")
        }
        assertEquals(5 to 2, b.cuenta("f1"))
        Ajustes.poner("tv_juntar", false)
        val todos = b.idsDeFuentes(listOf("f1"))
        assertEquals(listOf("a", "b", "c", "d", "a#2"), b.canales(todos).let { m -> todos.map { m.getValue(it).clave } })
        assertEquals("f1|d", b.claveCanonica("f1|d"))
        Ajustes.poner("tv_juntar", true)
        assertArrayEquals(ids(b, "a", "b", "a#2"), b.idsDeFuentes(listOf("f1")))
        assertArrayEquals(ids(b, "a"), b.idsDeClaves(listOf("f1|c", "f1|a")))
        assertEquals("f1|b", b.claveCanonica("f1|d"))
        assertEquals(listOf(1, 2, 1, 2, 3), b.canales(todos).let { m -> todos.map { Canales.numero(m.getValue(it)) } })
    }

    /** Search escapes LIKE's wildcards; a channel in "A;B" is in both groups; the same channel in another source is another emission. */
    @Test
    fun consultas() {
        PruebaTv.iniciar(FuenteTv("f1", FuenteTv.TIPO_M3U, "F"), FuenteTv("f2", FuenteTv.TIPO_M3U, "G"))
        val b = PruebaTv.base
        b.reponerCanales("f1") { e -> e.canal("a", "50% Cine", "Cine;Series"); e.canal("b", "500 Cine", "Cine"); e.canal("c", "Neox", "") }
        b.reponerCanales("f2") { e -> e.canal("z", "NEOX HD") }
        assertArrayEquals(ids(b, "a"), b.buscar("50%", listOf("f1", "f2")))
        assertArrayEquals(ids(b, "a"), b.idsDeGrupo("f1", "Series"))
        assertEquals(listOf("Cine" to 2, "Series" to 1, "" to 1), b.grupos("f1"))
        assertEquals(listOf("c", "z"), b.canales(b.emisiones(ids(b, "c")[0])).values.sortedBy { it.fuente }.map { it.clave })
        b.reponerGuia("f2#0") { e -> e.canalGuia(CanalGuia("n", listOf("Neox"), "")) }
        assertEquals(listOf("f1", "f2"), b.fuentesGuardadas().sorted())
        b.borrarFuente("f2")
        assertEquals(listOf("f1"), b.fuentesGuardadas())
    }

    /** Crossing: tvg-id exactly or in lowercase first, then the normalized names; on a name in two guides the first guide wins. */
    @Test
    fun cruzarConLasGuias() {
        PruebaTv.iniciar(FuenteTv("f1", FuenteTv.TIPO_M3U, "F"))
        val b = PruebaTv.base
        b.reponerGuia("g1") { e -> e.canalGuia(CanalGuia("uno", listOf("La 1"), "")); e.canalGuia(CanalGuia("p1", listOf("Primera"), "")) }
        b.reponerGuia("g2") { e -> e.canalGuia(CanalGuia("la1.es", listOf("Primera"), "")) }
        b.reponerCanales("f1") { e ->
            e.canal("a", "La 1", tvgId = "LA1.ES"); e.canal("b", "[ES] La 1 FHD"); e.canal("c", "Primera"); e.canal("d", "Nada")
        }
        assertEquals(3, b.cruzar("f1", listOf("g1", "g2")))
        val filas = b.canales(b.idsDeFuentes(listOf("f1"))).values.sortedBy { it.orden }
        assertEquals(listOf("g2/la1.es", "g1/uno", "g1/p1", "null/null"), filas.map { "${it.guia}/${it.guiaCanal}" })
    }
}
