package com.zaldetec.nativa.reproductor

import com.zaldetec.nativa.datos.Ajustes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The audio and subtitles remembered per video, and how they are found again among the next tracks. */
@RunWith(RobolectricTestRunner::class)
class RecordadasTest {
    private fun pista(tipo: String, g: Int, idioma: String, nombre: String, forzada: Boolean = false) =
        Pista(tipo, g, 0, idioma, nombre, "audio/ac3", 6, forzada, false, true, false)

    private val pistas = listOf(
        pista("audio", 0, "en", "English"), pista("audio", 1, "es", "Castellano AC3"), pista("audio", 2, "es", "Castellano DTS"),
        pista("subtitulos", 3, "es", "Forzados", forzada = true), pista("subtitulos", 4, "es", "Completos"),
    )

    @Before
    fun limpiar() = Ajustes.valores.clear()

    /** A choice made in the lists is kept under the video's id and picks the same tracks when it opens again; half a change keeps the other half. */
    @Test
    fun recuerdaYVuelveAElegir() {
        Recordadas.apuntar("tmdb:1", audio = Recordadas.recordarAudio(pistas[2]), sub = Recordadas.recordarSub(pistas[3], null, null))
        val r = Recordadas.de("tmdb:1")!!
        assertSame(pistas[2], Recordadas.audioRecordado(pistas, r.a))
        assertSame(pistas[3], (Recordadas.subRecordado(pistas, null, r.s, null) as Recordadas.SubElegido.DelVideo).pista)
        Recordadas.apuntar("tmdb:1", sub = Recordadas.recordarSub(null, null, null))
        val r2 = Recordadas.de("tmdb:1")!!
        assertSame(pistas[2], Recordadas.audioRecordado(pistas, r2.a))
        assertSame(Recordadas.SubElegido.Ninguno, Recordadas.subRecordado(pistas, null, r2.s, null))
        assertNull(Recordadas.de("tmdb:2"))
    }

    /** No track in the remembered language: nothing is forced; an addon subtitle waits for the outside list. */
    @Test
    fun sinIdiomaNadaYAddonEspera() {
        assertNull(Recordadas.audioRecordado(pistas, Recordadas.Audio(0, 0, "Japonés", "x")))
        assertSame(Recordadas.SubElegido.Esperar, Recordadas.subRecordado(pistas, null, Recordadas.Sub("addon", l = "Español"), null))
    }

    /** The newest ids go first, a whole series is not kept, and at most TOPE ids stay. */
    @Test
    fun topeYSeriesEnteras() {
        var datos: Map<String, Any?> = mapOf("tv/9" to mapOf("c" to 1L))
        for (i in 1..Recordadas.TOPE + 5) datos = Recordadas.conCambio(datos, "tv/9:1:$i", Recordadas.Audio(0, 0, "Inglés", ""), null, i.toLong())
        assertEquals(Recordadas.TOPE, datos.size)
        assertEquals("tv/9:1:${Recordadas.TOPE + 5}", datos.keys.first())
        assertTrue("tv/9" !in datos && "tv/9:1:5" !in datos && "tv/9:1:6" in datos)
        assertNull(Recordadas.recordadoDe(mapOf("tv/9" to mapOf("c" to 1L)), "tv/9"))
    }
}
