package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ficha desde Wikidata con la forma de la de TMDb, completada con lo que traiga TheTVDB.
 */
internal suspend fun fichaLibre(
    scope: CoroutineScope,
    tmdb: Int, tipo: String, idioma: String,
    anadir: String?, soloParte: Boolean
): JSONObject? {
    // Id negativo: la ficha sale solo de TheTVDB.
    if (tmdb < 0) return Libre.fichaTvdb(tipo, tmdb, idioma, anadir, soloParte)
    val indice = Libre.indice()[tipo]!!
    val fila = indice.porTmdb[tmdb]
    // Si no está en el índice, el reverso por P4947/P4983 queda como red.
    val qid = if (fila != null) indice.q[fila]
        else Libre.qPor(if (tipo == "pelicula") "P4947" else "P4983", "$tmdb").firstOrNull() ?: return JSONObject()
    val lang = Libre.corto(idioma)
    // A qid with no loaded entity yields null, while a tmdb id with no qid at all yields an empty
    // object.
    val entity = Libre.entidadesDe(listOf(qid), idioma)[qid] ?: return null
    val movie = tipo == "pelicula"
    // A null anadir gives a set holding only an empty string, which matches none of the checked
    // names.
    val anadirSet = anadir.orEmpty().split(',').toSet()

    // A SinTvdb element in the coroutine context skips the TheTVDB lookup. NADA then means "not
    // consulted", so incompleta stays false and "cert" is left out.
    val misma = scope.coroutineContext[SinTvdb.Key] != null
    val nada = if (misma) FichaDeTvdb.NADA else FichaTvdb.de("${if (movie) "movie" else "tv"}/$tmdb")
    val tvdb = nada.takeIf { it.hay }
    // TheTVDB activo pero sin ficha: lo que dependa de ella queda incompleto.
    val incompleta = !misma && nada == FichaDeTvdb.NADA && ImagenesTvdb.activo
    var faltaAlgo = incompleta
    // Los textos de TheTVDB solo valen si vienen en el idioma pedido.
    val esLang = lang == "en" || Tvdb.idiomaDe(lang) != "eng"

    // Temporadas: otro paso; para una PELÍCULA ni nace.
    val temsAsync = if (movie || soloParte) null
        else scope.async { tvdb?.let { capitulosDeFicha(qid, entity, it, idioma) }?.optJSONArray("seasons")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    val repoAsync = if (anadirSet.any { it == "credits" || it == "aggregate_credits" })
        scope.async { creditosDeFicha(entity, idioma, movie, tvdb ?: FichaDeTvdb.NADA, incompleta) } else null

    // The priority is the TheTVDB title in the requested language, then the Wikidata label for
    // that language, then the TheTVDB English title, then etiqueta.
    val tvdbTitle = tvdb?.titulo.takeIf { esLang }
    val title = ElegirFichaTvdb.primero(
        tvdbTitle, Libre.etiquetaSolo(entity, lang), tvdb?.tituloEn, Libre.etiqueta(entity, lang)
    )
    // Los nombres que se quitan de la sinopsis al sanearla.
    val saneadoDe = listOf(title, tvdb?.titulo, tvdb?.tituloEn, tvdb?.original, Libre.etiqueta(entity, lang))
        .filterNotNull()

    fun limpia(s: String?): String = s?.let { SinopsisLimpia.limpiar(it, saneadoDe) } ?: ""

    // With soloParte only the TheTVDB text in the requested language is tried, so the overview can
    // stay empty.
    var overview = limpia(tvdb?.sinopsis.takeIf { esLang })
    if (!soloParte) {
        if (overview.isBlank()) overview = limpia(Libre.resumenDe(entity, "${lang}wiki"))
        if (overview.isBlank()) overview = limpia(tvdb?.sinopsisEn)
        if (overview.isBlank()) overview = limpia(Libre.resumenDe(entity, "enwiki"))
    }

    // La original: la rotulada en su idioma (P1476); si no, la de TheTVDB o, en último caso, el título.
    val original = (Libre.valores(entity, "P1476").firstOrNull() as? JSONObject)?.optString("text")
        ?.takeIf(String::isNotEmpty)
        ?: tvdb?.original?.takeIf(String::isNotEmpty) ?: title

    val generos = Generos.deLaFichaLibre(tipo, tvdb?.generos.orEmpty(), fila?.let { indice.generos[it].toList() }.orEmpty())

    // La fecha del índice manda; si no la tiene, la de Wikidata.
    val fecha = if (fila != null && indice.fecha[fila] != 0) Libre.fecha(indice.fecha[fila])
        else Libre.fecha(if (movie) Libre.diaDe(entity, "P577") else Libre.diaDe(entity, "P580", "P577"))

    // The index language wins over TheTVDB. Without either, it is an empty string.
    val idiomaOriginal = fila?.let { Libre.idiomaDe(indice, it) }?.takeIf { it.isNotEmpty() }
        ?: tvdb?.idiomaOriginal ?: ""

    val json = JSONObject()
        .put("id", tmdb)
        .put("overview", overview).put("tagline", "")
        .put("vote_average", 0)
        .put("vote_count", fila?.let { indice.rel[it] } ?: 0)
        .put("popularity", (fila?.let { indice.rel[it] } ?: 0).toDouble())
        .put("genres", JSONArray(generos.map {
            JSONObject().put("id", it).put("name", GenerosTmdb.nombre(tipo, it, idioma).orEmpty())
        }))
        .put("original_language", idiomaOriginal)
        .put("adult", fila?.let { indice.adulto[it] } ?: false)
        .put("_libre", "Q$qid").also { if (tvdb != null) it.put("_tvdb", tvdb.id) }

    // La saga de la película, si TheTVDB la conoce y tiene nombre.
    if (movie && tvdb != null && tvdb.saga > 0 && !soloParte) {
        FichaTvdb.saga(tvdb.saga)?.takeIf { it.titulo.isNotEmpty() }?.let {
            // The collection id is negated, following the rule above that negative ids go to
            // TheTVDB.
            json.put("belongs_to_collection", JSONObject().put("id", -tvdb.saga).put("name", it.titulo))
        }
    }
    // "cert" is written only when TheTVDB was consulted and returned a record.
    if (!misma && !incompleta) json.put("cert", tvdb?.cert.orEmpty())
    if (misma && ImagenesTvdb.activo) json.put("_sin_tvdb", true)

    if (movie) {
        // A positive index value wins, then the first parsable P2047, then TheTVDB. A result of 0
        // leaves "runtime" out.
        val minutos = (fila?.let { indice.min[it] } ?: 0).takeIf { it > 0 }
            ?: Libre.valores(entity, "P2047").firstNotNullOfOrNull { (it as? JSONObject)?.let(Libre::minutos) }
            ?: tvdb?.minutos ?: 0
        json.put("title", title).put("original_title", original).put("release_date", fecha)
            .put("status", "Released")
        if (minutos > 0) json.put("runtime", minutos)
    } else {
        // Sin estado de TheTVDB, una serie con fecha de fin (P582) se da por terminada.
        val fin = Libre.diaDe(entity, "P582")
        val estado = when (tvdb?.estado?.lowercase()) {
            "continuing" -> "Returning Series"
            "ended" -> "Ended"
            "upcoming" -> "In Production"
            else -> null
        } ?: if (fin != null) "Ended" else "Returning Series"
        json.put("name", title)
            .put("original_name", original)
            .put("first_air_date", fecha)
            .put("status", estado)
        // La CADENA: hasta tres, por su etiqueta.
        val qs = Libre.items(entity, "P449").take(3)
        if (qs.isNotEmpty()) {
            val cadenas = Libre.entidadesDe(qs, idioma)
            json.put("networks", JSONArray(qs.mapNotNull { cadenas[it] }
                .map { JSONObject().put("name", Libre.etiqueta(it, lang)) }))
        }
        // Seasons are awaited only here, so they load while the rest of the record is built. A
        // null result means the step produced nothing.
        val temps = temsAsync?.await()
        // «_incompleta» solo si se esperó y no salió.
        if (temps == null && temsAsync != null) faltaAlgo = true
        val lista = temps ?: emptyList()
        if (lista.isNotEmpty()) Libre.ponerTemporadas(json, lista)
    }
    if (repoAsync != null) {
        // created_by is removed first so it appears only at the top level.
        val ce = repoAsync.await()
        // «created_by» sube al nivel de la ficha, como en TMDb.
        ce.remove("created_by")?.let { json.put("created_by", it) }
        // When both kinds are requested, aggregate_credits takes the key.
        json.put(if (anadirSet.contains("aggregate_credits")) "aggregate_credits" else "credits", ce)
    }
    if (anadirSet.contains("videos")) {
        val videos = Libre.videos(entity, tvdb, lang, idiomaOriginal)
        val results = videos.optJSONArray("results")
        val primero = results?.optJSONObject(0)
        val detalle = if (primero != null) {
            val idiomaVideo = primero.optString("iso_639_1").ifEmpty { "?" }
            // The source counts as TheTVDB only when the first video's key matches one of
            // TheTVDB's videos.
            val fuente = if (tvdb?.videos?.any { it.clave == primero.optString("key") } == true) "TheTVDB"
                else "Wikidata"
            ", el primero en \u00ab$idiomaVideo\u00bb de $fuente"
        } else ""
        Log.i(
            "PlayerStream",
            "LIBRE tr\u00e1ileres ${if (movie) "movie" else "tv"}/$tmdb: ${results?.length() ?: 0}$detalle"
        )
        if (incompleta) videos.put("_incompleta", true)
        json.put("videos", videos)
    }
    if (anadirSet.contains("external_ids")) json.put("external_ids", Libre.externos(entity))
    // faltaAlgo starts as incompleta, so either a missing TheTVDB record or missing seasons flag
    // the whole record.
    if (faltaAlgo) json.put("_incompleta", true)
    return json
}
