package com.zaldetec.nativa.catalogo

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibreTest {
    /** A PSL1 index of three films and one series: Q, TMDB id, relevance, date, language, genres. */
    private fun indice(): ByteArray {
        val pelis = listOf(
            arrayOf(11, 603, 50, 19990330, 0, listOf(0, 1)),   // The Matrix: Action, Sci-Fi, en
            arrayOf(12, 238, 40, 19720315, 0, listOf(2)),      // The Godfather: Drama, en
            arrayOf(13, 999, 30, 20100101, 1, listOf(0)),      // Acción: Action, es
        )
        // A Drama series first aired ten days ago, in English.
        val series = listOf(arrayOf(21, 1399, 20, LocalDate.now().minusDays(10).format(DateTimeFormatter.BASIC_ISO_DATE).toInt(), 0, listOf(2)))
        val b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).put("PSL1".toByteArray()).putInt(1)
        b.putShort(2); for (l in listOf("en", "es")) b.put(2).put(l.toByteArray())
        b.putShort(3); for (g in listOf(28, 878, 18)) b.putInt(g)
        for (obras in listOf(pelis, series)) {
            b.putInt(obras.size)
            for (c in 0..1) obras.forEach { b.putInt(it[c] as Int) }
            obras.forEach { b.putShort((it[2] as Int).toShort()) }
            obras.forEach { b.putInt(it[3] as Int) }
            obras.forEach { b.putShort((it[4] as Int).toShort()) }
            obras.forEach { b.putShort(120) }
            obras.forEach { b.put(0) }
            obras.forEach { b.put((it[5] as List<*>).size.toByte()) }
            obras.forEach { p -> (p[5] as List<*>).forEach { b.put((it as Int).toByte()) } }
        }
        b.putLong(0).putLong(0).putLong(0)
        return b.array().copyOf(b.position())
    }

    private fun etiqueta(q: Int, t: String) = """"Q$q":{"labels":{"en":{"language":"en","value":"$t"}}}"""

    /** Without a TMDB key, discover is answered from the saved index with Wikidata's labels, with TMDB's filters and sorts. */
    @Test
    fun descubrirSinClave() = conIndice { s ->
        s.rutas["/w/api.php"] = { 200 to "{\"entities\":{${etiqueta(11, "The Matrix")},${etiqueta(12, "The Godfather")},${etiqueta(13, "Acción")}}}" }
        fun ids(vararg p: Pair<String, Any?>): List<Int> = runBlocking { Tmdb.pedir("discover/movie", *p) }!!
            .getJSONArray("results").let { r -> (0 until r.length()).map { r.getJSONObject(it).getInt("id") } }
        val todo = runBlocking { Tmdb.pedir("discover/movie") }!!
        assertEquals("The Matrix", todo.getJSONArray("results").getJSONObject(0).getString("title"))
        assertEquals(listOf(603, 238, 999), ids())
        assertEquals(listOf(999, 603), ids("with_genres" to "28", "sort_by" to "primary_release_date.desc"))
        assertEquals(listOf(603), ids("with_genres" to "28,878"))
        assertEquals(listOf(603, 999), ids("with_genres" to "878|28"))
        assertEquals(listOf(603, 238), ids("vote_count.gte" to 2000))
        assertEquals(listOf(999), ids("with_original_language" to "es"))
        assertEquals(listOf(238), ids("primary_release_date.lte" to "1980-01-01"))
        assertEquals(listOf(999, 238, 603), ids("sort_by" to "popularity.asc"))
    }

    /** A film first read for its external ids (in English) still gets its title in the asked language on a page. */
    @Test
    fun tituloEnElIdiomaPedido() = conIndice { s ->
        // Like Wikidata, only the labels of the asked languages come back.
        val italiano = """"it":{"language":"it","value":"Matrix"},"""
        s.rutas["/w/api.php"] = {
            200 to """{"entities":{"Q11":{"labels":{${if ("languages=it" in s.pedidos.last()) italiano else ""}"en":{"language":"en","value":"The Matrix"}}}}}"""
        }
        runBlocking { Libre.idsExternos("pelicula", 603) }
        val pagina = runBlocking { Tmdb.pedir("discover/movie", "with_genres" to "878", idioma = "it-IT") }!!
        assertEquals("Matrix", pagina.getJSONArray("results").getJSONObject(0).getString("title"))
    }

    /** Trending for all media types holds the series too, not only the films (here none is recent). */
    @Test
    fun tendenciasDeTodoConSeries() = conIndice {
        val r = runBlocking { Tmdb.pedir("trending/all/week") }!!.getJSONArray("results")
        assertEquals(listOf("tv/1399"), (0 until r.length()).map { r.getJSONObject(it).let { o -> "${o.getString("media_type")}/${o.getInt("id")}" } })
    }

    /** Runs [cuerpo] with Libre on the saved index and its network sent to [ServidorLocal]. */
    private fun conIndice(cuerpo: (ServidorLocal) -> Unit) {
        val ctx = prepararPerfil("libre")
        File(ctx.filesDir, "libre").mkdirs()
        File(ctx.filesDir, "libre/indice.psl").writeBytes(indice())
        Libre.iniciar(ctx)
        ServidorLocal().use { s ->
            val antes = Libre.red
            Libre.red = s.desviar(antes)
            try { cuerpo(s) } finally { Libre.red = antes }
        }
    }
}
