package com.zaldetec.nativa.addons.app

import com.zaldetec.nativa.catalogo.Libre
import com.zaldetec.nativa.catalogo.Tmdb
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * Con TOPE_TVDB o mas resultados en alguna de las dos listas, TVDB pudo
 * haberla truncado: el barrido no se da por completo.
 */
private const val TOPE_TVDB = 15

/**
 * Barrido TVDB del modo libre: peliculas y series a la vez, con el mismo
 * contrato que el barrido TMDB.
 */
private suspend fun obrasDeTvdb(consulta: String): ObrasDelBuscador? {
    val (peliculas, series) = try {
        coroutineScope {
            val p = async { Libre.buscarEnTvdb(consulta, "movie") }
            val s = async { Libre.buscarEnTvdb(consulta, "tv") }
            // If either search throws, coroutineScope cancels the other and the function returns
            // null.
            p.await() to s.await()
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
    // Sin las dos busquedas hechas en TVDB no hay resultado.
    if (!(Libre.buscadoEnTvdb(consulta, "movie") && Libre.buscadoEnTvdb(consulta, "tv"))) return null
    val completo = peliculas.size < TOPE_TVDB && series.size < TOPE_TVDB
    return ObrasDelBuscador(completo, (peliculas + series).map { r ->
        ObraDelBuscador(
            tipo = r.tipo,
            // Con id TMDB se usa ese; sin el, el id TVDB con guion.
            tmdb = if (r.tmdb > 0) r.tmdb.toString() else "${r.tvdb}-",
            titulos = (listOf(r.nombre) + r.nombres.values)
                .filter { it.isNotEmpty() }.distinct(),
        )
    })
}

/** Barridos ya hechos, por consulta en minusculas e idiomas pedidos. */
private val obrasSabidas = ConcurrentHashMap<String, ObrasDelBuscador>()

/**
 * Obras que el buscador de TMDB encuentra para [consulta], peliculas y
 * series, con sus titulos en cada idioma pedido (el de la app y "en-US"),
 * recorriendo hasta [paginas] paginas de cada busqueda. En modo libre se
 * busca en TVDB. Devuelve null si alguna busqueda falla.
 */
suspend fun obrasDelBuscador(consulta: String, paginas: Int = 2): ObrasDelBuscador? {
    val t = Tmdb
    val q = consulta.trim()
    if (q.isEmpty()) return null
    // The TVDB path skips the cache and the language list.
    if (t.esLibre) return obrasDeTvdb(q)
    val idiomas = (listOf(t.idioma, "en-US")).distinct()
    // For example, " Dune " with languages es-ES and en-US gives "dune|es-ES,en-US". If the app
    // language is en-US, the list collapses to one entry.
    val ck = "${q.lowercase()}|${idiomas.joinToString(",")}"
    obrasSabidas[ck]?.let { return it }
    val partes = try {
        coroutineScope {
            // This makes 2 types × up to 2 languages, so at most 4 concurrent searches. Each makes
            // at most [paginas] requests.
            listOf("movie", "tv").flatMap { tipo ->
                idiomas.map { idioma ->
                    async {
                        // Primer texto no vacio entre las dos claves.
                        fun JSONObject.optTexto(a: String, b: String): String? =
                            listOf(a, b).firstNotNullOfOrNull { k ->
                                if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }
                            }
                        val salida = ArrayList<ObraDelBuscador>()
                        var completo = false
                        // If paginas is 0 or less, no request is made and the result is incomplete
                        // and empty.
                        for (p in 1..paginas) {
                            val r = t.pedir("search/$tipo",
                                "query" to q, "include_adult" to "false", "page" to p,
                                idioma = idioma) ?: return@async null
                            // A reply without total_pages counts as a failed search, so the whole
                            // call returns null.
                            if (!r.has("total_pages")) return@async null
                            val resultados = r.optJSONArray("results")
                            val total = resultados?.length() ?: 0
                            for (i in 0 until total) {
                                val obj = resultados?.optJSONObject(i) ?: continue
                                if (obj.isNull("id")) continue
                                salida += ObraDelBuscador(
                                    // "movie"/"tv" son la API, no el vocabulario de la app.
                                    tipo = if (tipo == "movie") "pelicula" else "serie",
                                    tmdb = obj.opt("id").toString(),
                                    titulos = listOfNotNull(
                                        obj.optTexto("title", "name"),
                                        obj.optTexto("original_title", "original_name"))
                                        .distinct())
                            }
                            // Reaching total_pages marks this search complete. If the loop uses up
                            // [paginas] first, completo stays false, e.g. total_pages 5 with
                            // paginas 2.
                            if (p >= r.optInt("total_pages", 1)) { completo = true; break }
                        }
                        completo to salida
                    }
                }
            }.awaitAll()
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
    val hechas = partes.filterNotNull()
    // Si fallo cualquier busqueda no se devuelve ni se cachea nada.
    if (hechas.size != partes.size) return null
    // Unir por identidad (tipo+tmdb) sumando los titulos sin repetir.
    val unidas = LinkedHashMap<Pair<String, String>, MutableList<String>>()
    // Entry order follows the first sighting, movies before series.
    hechas.forEach { (_, obras) ->
        obras.forEach { o ->
            unidas.getOrPut(o.tipo to o.tmdb) { ArrayList() }
                .addAll(o.titulos.filter { it !in unidas[o.tipo to o.tmdb]!! })
        }
    }
    // Complete only if every type and language search reached its last page.
    val completo = hechas.all { it.first }
    val res = ObrasDelBuscador(
        completo,
        unidas.map { (k, v) -> ObraDelBuscador(k.first, k.second, v) })
    // Al pasar de 300 entradas se descartan 100.
    if (obrasSabidas.size > 300) obrasSabidas.keys.take(100).forEach { obrasSabidas.remove(it) }
    // The trim runs before this insert. The 100 keys removed are whichever the ConcurrentHashMap
    // iteration yields first, not the oldest.
    obrasSabidas[ck] = res
    return res
}
