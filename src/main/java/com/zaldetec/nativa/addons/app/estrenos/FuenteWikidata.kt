/*
 * Fetches upcoming releases from Wikidata and turns them into Estreno records. traer builds a
 * SPARQL query for the date range and app language, and takes the raw bindings from CacheEstrenos
 * or, on a miss, from preguntar, which posts the query to each endpoint in SITIOS until one
 * answers. The query returns one row per combination of class, date, country and platform. The
 * rows are therefore grouped by item, and each group becomes one Estreno with a country-aware
 * date, a cleaned title and a platform map.
 */
package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * Fuente de estrenos desde Wikidata: consulta SPARQL de títulos
 * distribuidos (P750) o emitidos (P449) por servicios, con la fecha de
 * publicación en el rango pedido. Sin llave. Prueba los sitios en orden
 * y pasa al siguiente si uno falla.
 */
object FuenteWikidata : FuenteEstrenos {
    override val id = "wikidata"
    override val nombre = "Wikidata"
    override fun disponible() = true

    /**
     * Sent as the User-Agent header on every request that preguntar makes.
     */
    private const val UA = "PlayerStream/0.1 (reproductor multimedia; https://reproductor.example; soporte@reproductor.example)"

    /** Puntos SPARQL, en orden de preferencia. */
    internal val SITIOS = listOf(
        "https://qlever.dev/api/wikidata",
        "https://query.wikidata.org/sparql",
    )
    /**
     * The 45 s read timeout limits how long one endpoint may take; a timeout throws, and preguntar
     * then moves on to the next site.
     */
    internal val red = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // Clases de Wikidata que cuentan como película.
    private val PELICULAS = setOf("Q11424", "Q506240", "Q202866", "Q93204",
        "Q18011172", "Q24856", "Q29168811")
    // Clases de Wikidata que cuentan como serie.
    private val SERIES = setOf("Q5398426", "Q1259759", "Q581714", "Q526877", "Q15416")

    /**
     * The VALUES list limits ?c to Q3464665 plus the PELICULAS and SERIES classes, so traer only
     * sees those classes. The date filter compares string forms, so hasta gets T23:59:59Z to keep
     * releases on its last day. LIMIT 3000 caps rows, not titles. Labels are fetched both in lang
     * and in English so traer can fall back.
     */
    private fun consulta(desde: LocalDate, hasta: LocalDate, lang: String): String = """
        PREFIX wd: <http://www.wikidata.org/entity/>
        PREFIX wdt: <http://www.wikidata.org/prop/direct/>
        PREFIX p: <http://www.wikidata.org/prop/>
        PREFIX ps: <http://www.wikidata.org/prop/statement/>
        PREFIX pq: <http://www.wikidata.org/prop/qualifier/>
        PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>
        SELECT ?o ?c ?f ?pais ?iso ?sn ?tp ?ts ?tss ?imdb ?num ?t ?te ?st ?ste WHERE {
          VALUES ?c { ${(setOf("Q3464665") + PELICULAS + SERIES).joinToString(" ") { "wd:$it" }} }
          ?s wdt:P31 wd:Q59152282 .
          { ?o wdt:P750 ?s } UNION { ?o wdt:P449 ?s }
          ?o wdt:P31 ?c .
          ?o p:P577 ?pf . ?pf ps:P577 ?f .
          FILTER(STR(?f) >= "${desde}" && STR(?f) <= "${hasta}T23:59:59Z")
          OPTIONAL { ?pf pq:P291 ?pais . OPTIONAL { ?pais wdt:P297 ?iso } }
          OPTIONAL { ?s rdfs:label ?sn FILTER(LANG(?sn) = "en") }
          OPTIONAL { ?o wdt:P4947 ?tp } OPTIONAL { ?o wdt:P4983 ?ts } OPTIONAL { ?o wdt:P345 ?imdb }
          OPTIONAL { ?o p:P179 ?ps . ?ps ps:P179 ?serie . OPTIONAL { ?ps pq:P1545 ?num } OPTIONAL { ?serie wdt:P4983 ?tss }
            OPTIONAL { ?serie rdfs:label ?st FILTER(LANG(?st) = "$lang") } OPTIONAL { ?serie rdfs:label ?ste FILTER(LANG(?ste) = "en") } }
          OPTIONAL { ?o rdfs:label ?t FILTER(LANG(?t) = "$lang") }
          OPTIONAL { ?o rdfs:label ?te FILTER(LANG(?te) = "en") }
        } LIMIT 3000
    """.trimIndent()

    private suspend fun preguntar(q: String): org.json.JSONArray =
        withContext(Dispatchers.IO) {
            // Only thrown exceptions are kept here; a non-2xx reply or a null body just moves on
            // to the next site via continue.
            var ultima: Exception? = null
            for (sitio in SITIOS) {
                try {
                    val pedido = okhttp3.Request.Builder().url(sitio)
                        .post(okhttp3.FormBody.Builder().add("query", q).build())
                        .header("Accept", "application/sparql-results+json")
                        .header("User-Agent", UA)
                        .build()
                    val cuerpo = red.newCall(pedido).execute().use { r ->
                        if (r.isSuccessful) r.body?.string() else null
                    } ?: continue
                    // A reply without results or bindings gives an empty array, so traer then
                    // produces no releases.
                    return@withContext org.json.JSONObject(cuerpo)
                        .optJSONObject("results")?.optJSONArray("bindings")
                        ?: org.json.JSONArray()
                } catch (e: Exception) { ultima = e }
            }
            // Reached only when every site failed: it logs the class name of the last exception,
            // if there was one, and throws IllegalStateException to traer's caller.
            ultima?.let { Log.w("PlayerStream", "ESTRENOS wikidata: ${it.javaClass.simpleName}") }
            error("Wikidata no contesta.")
        }

    /**
     * Drops everything up to the last "/entity/", so an entity URI becomes its bare Q id, while
     * literals such as dates or labels come back whole. A missing key or an empty value gives
     * null.
     */
    private fun entidad(obj: org.json.JSONObject, clave: String): String? =
        obj.optJSONObject(clave)?.optString("value")
            ?.substringAfterLast("/entity/")?.takeIf { it.isNotEmpty() }

    @Suppress("RegexRedundantEscape")
    override suspend fun traer(iso: String, desde: LocalDate, hasta: LocalDate, esNuevo: Boolean): List<Estreno> {
        val lang = Idiomas.app().substringBefore('-').lowercase()
        val clave = "wikidata:$desde:$hasta:$lang"
        // The key holds the range and language but not iso, because the cached rows cover every
        // country and iso is applied later. An entry is reused for 43,200,000 ms, i.e. 12 h, and
        // only a fresh query result is written back.
        val bindings = CacheEstrenos.get(clave, 43_200_000L) // 12 h
            ?.let { org.json.JSONArray(it) }
            ?: preguntar(consulta(desde, hasta, lang))
                .also { CacheEstrenos.put(clave, it.toString()) }

        // agrupar por URI del ítem: UN título con N plataformas
        val porItem = linkedMapOf<String, MutableList<org.json.JSONObject>>()
        // Rows that are not objects, or that lack ?o, are skipped. The linked map keeps items in
        // first-seen order.
        for (i in 0 until bindings.length()) {
            val b = bindings.optJSONObject(i) ?: continue
            porItem.getOrPut(entidad(b, "o") ?: continue) { mutableListOf() }.add(b)
        }

        val out = mutableListOf<Estreno>()
        for ((_, filas) in porItem) {
            val p = filas.first()
            val clases = filas.mapNotNull { entidad(it, "c") }
            // Example: classes Q11424 and Q5398426 give "serie", since Q3464665 is absent and one
            // class is in SERIES. Anything that is in neither set counts as a film.
            val tipo = if ("Q3464665" in clases) "Q3464665"
                       else if (clases.any { it in SERIES }) "serie" else "pelicula"

            // fecha preferente en ESTE país; si no hay, la global
            val fila = filas.map { b ->
                val f = entidad(b, "f") ?: return@map null
                // take(10) keeps the yyyy-MM-dd part. After distinct, a triple whose iso matches
                // wins; otherwise the first one with no country or with country Q13780930 is used;
                // otherwise the item is dropped. Example: with date A tagged ES and date B
                // untagged, iso ES picks A and iso MX picks B.
                Triple(f.take(10), entidad(b, "pais"), entidad(b, "iso"))
            }.filterNotNull().distinct()
                .let { r -> r.firstOrNull { it.third == iso } ?: r.firstOrNull { it.second == null || it.second == "Q13780930" } }
                ?: continue
            // An unparsable date drops the item, and so does a date outside desde..hasta.
            val fecha = try { LocalDate.parse(fila.first) } catch (_: Exception) { continue }
            if (fecha < desde || fecha > hasta) continue

            // Items of class Q3464665 are handled as seasons: their id, title and number come from
            // the series they belong to, and tipoStretch reports them as "serie".
            val temporada = tipo == "Q3464665"
            val tipoStretch = if (tipo == "pelicula") "pelicula" else "serie"
            val id = entidad(p, if (temporada) "tss" else if (tipoStretch == "pelicula") "tp" else "ts")
            // An item with no label in either lang or English is skipped.
            val titulo = (if (temporada) entidad(p, "st") else entidad(p, "t"))
                ?: entidad(p, if (temporada) "ste" else "te") ?: continue
            // Only a trailing parenthesis that starts with one of these words is removed; for
            // example, "Title (TV series)" becomes "Title".
            val tituloLimpio = titulo
                .replace(Regex("\\s*\\((película|film|filme|Film|serie|série|series|TV series)[^)]*\\)$"), "")

            // Keys come from Plataformas.clave of each distinct English service label. Values come
            // from Plataformas.nombre, which is also given that label.
            val plataformas = filas.mapNotNull { entidad(it, "sn") }.distinct().associate {
                val c = Plataformas.clave(it)
                c to Plataformas.nombre(c, it)
            }
            // The season number is the first ?num among the rows that parses as an integer;
            // non-seasons get null.
            val num = if (temporada) filas.firstNotNullOfOrNull { entidad(it, "num")?.toIntOrNull() } else null
            // A series that is not a season is reported as season 1, episode 1, and flagged
            // serieNueva. A season keeps its number, or null if none parsed. The class is "gratis"
            // only with at least one platform, all of them free; otherwise it is "suscripcion".
            // imdb is kept only for non-season ids starting with "tt".
            out += Estreno(
                tipo = tipoStretch,
                tmdb = id,
                imdb = entidad(p, "imdb")?.takeIf { it.startsWith("tt") && !temporada },
                titulo = tituloLimpio,
                cartel = null,
                fondo = null,
                fecha = fecha,
                clases = setOf(if (plataformas.isNotEmpty() && plataformas.keys.all { Plataformas.esGratis(it) }) "gratis" else "suscripcion"),
                plataformas = plataformas,
                temporada = if (tipoStretch == "serie") (num ?: if (temporada) null else 1) else null,
                episodio = if (tipoStretch == "serie") 1 else null,
                serieNueva = tipoStretch == "serie" && !temporada,
                fuentes = setOf("wikidata"),
            )
        }
        return out
    }
}
