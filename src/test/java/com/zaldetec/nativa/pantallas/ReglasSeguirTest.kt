package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.pantallas.ReglasSeguir.EnLista
import com.zaldetec.nativa.pantallas.ReglasSeguir.VistoCap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class ReglasSeguirTest {
    @After fun fin() = AppEnMarcha.olvidar()

    /** «Reproducir» on a series (queVerDe): the first episode, the one half seen, then the next after the last seen, across seasons. */
    @Test
    fun queVerDeUnaSerie() {
        val a = AppEnMarcha(sinCuenta = true)
        a.ponerFichas("""{"tv/9001": {"id": 9001, "name": "Serie", "seasons": [
            {"season_number": 0, "episode_count": 4}, {"season_number": 1, "episode_count": 3}, {"season_number": 2, "episode_count": 2}]}}""")
        fun que() = queVerDe("serie", "9001", "Serie", null).let { (q, texto) -> Triple(q.temporada, q.episodio, texto) }
        assertEquals(Triple(1, 1, null), que())
        Progreso.poner(QueVer("serie", "9001", "Serie", 1, 2), 600.0, 2400.0, null)
        assertEquals(Triple(1, 2, "Continuar 1x02"), que())
        Progreso.visto(QueVer("serie", "9001", "Serie", 1, 2))
        assertEquals(Triple(1, 3, "Ver 1x03"), que())
        // 2x01 already seen: after 1x03 (seen last) comes 2x02, the first not seen.
        Progreso.visto(QueVer("serie", "9001", "Serie", 2, 1))
        a.correr(1100)
        Progreso.visto(QueVer("serie", "9001", "Serie", 1, 3))
        assertEquals(Triple(2, 2, "Ver 2x02"), que())
    }

    /** The next episode by another provider's numbering: the seen episode is placed by its absolute position. */
    @Test
    fun siguienteTrasConOtroProveedor() {
        val lista = ReglasSeguir.listaDe(listOf(Triple(2, listOf(1, 2), null), Triple(0, null, 5), Triple(1, null, 3))).first
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), lista)
        val vistos = listOf(VistoCap(1, 4, "tvdb", null), VistoCap(2, 1, "tmdb", null))
        val puestoEn = { prov: String, t: Int, e: Int -> if (prov == "tvdb") ReglasSeguir.puestoPorCuantos(listOf(1 to 5), t, e) else null }
        val en = ReglasSeguir.enLista(lista, vistos, "tmdb", puestoEn)
        assertEquals(setOf(3), en.vistos)
        // tvdb 1x04 is the 4th, i.e. 2x01 here, already seen: the next is 2x02.
        assertEquals(2 to 2, ReglasSeguir.siguienteTras(VistoCap(1, 4, "tvdb", null), en, "tmdb", vistos, puestoEn) { false })
        assertNull(ReglasSeguir.siguienteTras(VistoCap(2, 2, "tmdb", null), en, "tmdb", vistos, puestoEn) { false })
        assertNull(ReglasSeguir.siguienteTras(VistoCap(1, 9, "tvdb", null), en, "tmdb", vistos, puestoEn) { false })
        assertEquals(2 to 2, ReglasSeguir.dePuesto(listOf(0 to 9, 1 to 3, 2 to 2), 5))
        assertNull(ReglasSeguir.capDe("movie/603"))
    }
}
