package com.zaldetec.nativa.telegram

import android.database.sqlite.SQLiteDatabase
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Bots {

    private val cuantos = ConcurrentHashMap<String, Pair<Int, Int>>()
    private val sabidos = ConcurrentHashMap<String, Set<String>>()
    private val firmasDeTitulos = ConcurrentHashMap<String, Int>()

    private class TitleRecord(val tipo: String, val tmdb: String) {
        var titulo = ""
        var fecha = ""
        var idiomas = ""
        var orden = 0.0
        var hay4k = false
        var principal = false
        var sabido = false
        val nombres = mutableSetOf<String>()
    }

    /** Lee las bases de cada grupo del bot y guarda su catalogo dedicado. */
    private suspend fun titulosDe(bot: String) {
        val u = bot.lowercase(Locale.ROOT)
        val libdId = "bot:@$u"
        val titulos = linkedMapOf<String, TitleRecord>()
        val episodios = JSONObject()
        val detallesBot = Datos.leer(detallesDe(bot))
        for (g in grupos(bot)) {
            // In a "4k" group, files with a missing or empty resolution also count as 4K. The
            // second half of the query reuses the clause with the alias-qualified column.
            val extra = if (g.tipo == "4k") " OR resolucion IS NULL OR resolucion = ''" else ""
            try {
                SQLiteDatabase.openDatabase(g.ruta.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                    .use { db ->
                        val hay4kPelis = titulosDeIds(
                            db,
                            "SELECT pelicula_id FROM pelicula_archivo WHERE upper(resolucion) IN ('4K', '2160P')$extra" +
                                " UNION SELECT c.pelicula_id FROM copia c JOIN copia_archivo a ON a.copia_id = c.id WHERE upper(a.resolucion) IN ('4K', '2160P')" + extra.replace("resolucion", "a.resolucion"),
                        )
                        val hay4kSeries = titulosDeIds(
                            db,
                            "SELECT DISTINCT serie_id FROM capitulo WHERE upper(resolucion) IN ('4K', '2160P')$extra",
                        )
                        listOf("pelicula" to "SELECT id, tmdb_id, titulo, anio, lang_info FROM pelicula", "serie" to "SELECT id, tmdb_id, titulo, anio, lang_info FROM serie").forEach { (tipo, sql) ->
                            val filas = mutableListOf<List<Any?>>()
                            db.rawQuery(sql, null).use { c ->
                                while (c.moveToNext()) {
                                    filas += listOf(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4))
                                }
                            }
                            // Floored at 1 so an empty table or all-zero ids never divide by zero.
                            // Each id becomes a share of the largest id, from 0 to 1.
                            val maximo = maxOf(filas.maxOfOrNull { it[0] as Long } ?: 1L, 1L)
                            filas.forEach { f ->
                                val id = f[0] as Long
                                val tmdbBruto = (f[1] as String?)?.trim()
                                // Rows whose tmdb id is missing or not all digits are skipped, so
                                // every catalog key is "movie/<digits>" or "tv/<digits>".
                                if (tmdbBruto.isNullOrEmpty() || !tmdbBruto.all(Char::isDigit)) return@forEach
                                // Keyed by type and tmdb id, so the same title found in several
                                // groups merges into one record.
                                val registro = titulos.getOrPut("${if (tipo == "pelicula") "movie" else "tv"}/$tmdbBruto") { TitleRecord(tipo, tmdbBruto) }
                                // The first group to see a title fills its text fields. A
                                // "principal" group overwrites them once, and later groups never
                                // do. Null columns keep the earlier value.
                                if (registro.titulo.isEmpty() || (g.tipo == "principal" && !registro.principal)) {
                                    if (g.tipo == "principal") registro.principal = true
                                    registro.titulo = (f[2] as String?) ?: registro.titulo
                                    registro.fecha = (f[3] as String?) ?: registro.fecha
                                    registro.idiomas = idiomasDeTexto(f[4] as String?).ifEmpty { registro.idiomas }
                                }
                                // Keeps the highest relative position across groups. For example,
                                // id 50 of max 200 gives 0.25.
                                registro.orden = maxOf(registro.orden, id.toDouble() / maximo)
                                registro.hay4k = registro.hay4k || id in if (tipo == "pelicula") hay4kPelis else hay4kSeries
                                if (g.detalles) {
                                    val sabidos = idiomasDeTexto(f[4] as String?).split(" \u00b7 ").filter { it.isNotBlank() }
                                    if (sabidos.isNotEmpty()) {
                                        registro.sabido = true
                                        registro.nombres += sabidos
                                    }
                                }
                            }
                        }
                        val tmdbPorSerie = buildMap<Long, String> {
                            db.rawQuery("SELECT id, tmdb_id FROM serie", null).use { c ->
                                while (c.moveToNext()) {
                                    if (!c.isNull(0)) c.getString(1)?.let { put(c.getLong(0), it.trim()) }
                                }
                            }
                        }
                        // episodios[tmdb de la serie][temporada] = numeros de episodio
                        db.rawQuery("SELECT serie_id, temporada, episodio FROM capitulo", null).use { c ->
                            var ultimaSerie = 0L
                            var hayUltimaSerie = false
                            var ultimaTemporada = 0
                            var serieTmdb: String? = null
                            var lista: JSONArray? = null
                            while (c.moveToNext()) {
                                if (c.isNull(0)) continue
                                val serieId = c.getLong(0)
                                // The flag is needed because series id 0 is a valid value and
                                // cannot mark "no series yet".
                                if (!hayUltimaSerie || serieId != ultimaSerie) {
                                    serieTmdb = tmdbPorSerie[serieId]
                                    ultimaSerie = serieId
                                    hayUltimaSerie = true
                                    lista = null
                                }
                                // Episodes of a series with no tmdb id are dropped.
                                val tmdb = serieTmdb ?: continue
                                val temporada = c.getInt(1)
                                // The cached array is reused only while the series and season stay
                                // the same. Otherwise the lookup finds or creates the array, so
                                // rows out of order still land in the right place.
                                if (lista == null || temporada != ultimaTemporada) {
                                    val serie = episodios.optJSONObject(tmdb) ?: JSONObject().also { episodios.put(tmdb, it) }
                                    lista = serie.optJSONArray(temporada.toString()) ?: JSONArray().also { serie.put(temporada.toString(), it) }
                                    ultimaTemporada = temporada
                                }
                                lista.put(c.getInt(2))
                            }
                        }
                    }
            } catch (e: Exception) {
                Log.w("PlayerStream", "Base ${g.base} de @${g.u}: ${e.message}")
            }
        }
        for (clave in detallesBot.keys()) {
            // Detail keys are JSON strings. Keys that don't parse are ignored, and "capitulo"
            // entries map to the "tv" record.
            val id = try { JSONObject(clave) } catch (e: Exception) { continue }
            val detalle = detallesBot.optJSONObject(clave) ?: continue
            val registro = titulos["${if (id.optString("que") == "capitulo") "tv" else "movie"}/${id.optString("tmdb")}"] ?: continue
            registro.sabido = true
            detalle.optJSONArray("a")
                ?.let { array ->
                    for (i in 0 until array.length())
                        array.optJSONArray(i)?.optString(0)?.takeIf(String::isNotEmpty)
                            ?.let { registro.nombres += Enlaces.nombreIdioma(it) }
                }
            detalle.optJSONArray("l")
                ?.let { array ->
                    for (i in 0 until array.length())
                        array.optString(i).takeIf(String::isNotEmpty)?.let { registro.nombres += Enlaces.nombreIdioma(it) }
                }
        }
        // Titles without language details lose any earlier entry, so stale data doesn't linger.
        titulos.forEach { (clave, registro) -> if (registro.sabido) sabidos["$libdId|$clave"] = registro.nombres.toSet() else sabidos.remove("$libdId|$clave") }
        cuantos[u] = titulos.values.count { it.tipo == "pelicula" } to titulos.values.count { it.tipo == "serie" }
        val catalogoBruto = JSONArray()
        val sinTmdb = JSONObject()
        titulos.forEach { (clave, registro) ->
            val info = Tmdb.fichaDeUnaVez(clave) ?: sinTmdb
            catalogoBruto.put(
                JSONArray(
                listOf(
                    registro.tipo,
                    registro.tmdb,
                    info.optString("title").ifEmpty { info.optString("name") }.ifEmpty { registro.titulo },
                    info.optString("release_date").ifEmpty { info.optString("first_air_date") }.ifEmpty { registro.fecha },
                    info.optString("poster_path").takeIf { it.isNotEmpty() } ?: JSONObject.NULL,
                    info.optString("backdrop_path").takeIf { it.isNotEmpty() } ?: JSONObject.NULL,
                    "",
                    "",
                    info.optDouble("vote_average", 0.0).takeIf { it > 0 }?.let { "%.1f".format(Locale.ROOT, it) }.orEmpty(),
                    "",
                    JSONObject.NULL,
                    "",
                    registro.hay4k,
                    registro.idiomas,
                    1,
                    String.format("%012d", (registro.orden * 1e9).toLong()),
                ),
                ),
            )
        }
        // Names the positions of each row above, so both lists must change together.
        val campos = JSONArray(listOf("tipo", "tmdb", "titulo", "fecha", "poster", "fondo", "plot", "genero", "rating", "duracion", "logo", "categoria", "hay4k", "audios", "enlaces", "ultimo"))
        val cuerpo = JSONObject().put("version", meta(bot)?.optString("version").orEmpty()).put("campos", campos).put("titulos", catalogoBruto).put("episodios", episodios).toString()
        val firma = cuerpo.hashCode()
        // Skips the save when the body is unchanged and the catalog still exists. The signature
        // lives only in memory, so the first run of a process always saves.
        if (firmasDeTitulos[libdId] == firma && Dedicados.tiene(libdId)) return
        Dedicados.guardarCatalogo(libdId, cuerpo)
        // Recorded only after a successful save.
        firmasDeTitulos[libdId] = firma
        withContext(Dispatchers.Main) { actualizarCatalogo() }
    }
}
