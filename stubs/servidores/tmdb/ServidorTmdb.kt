/*
 * Stands in for TMDB (The Movie Database): its API v3 (api.themoviedb.org/3/...) and its images
 * (image.tmdb.org/t/p/<size>/<file>), for the paths the app calls. Every answer is computed from datos.json
 * beside this file (its keys, genres, platforms, films, series with seasons and episodes, people, a collection);
 * the images are the PNG files in imagenes/. The data file's dates are those of its day "hoy" and move with
 * today's date, so that what was recent or coming stays so. The start and the tests start it on a free port
 * of this machine and point the app at it with the debug setting debug.playerstream.tmdb.
 * By itself: java -cp <the build's class path> servidores.tmdb.ServidorTmdbKt [folder] [port]
 */
package servidores.tmdb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Resultados por página, como en TMDB. */
private const val POR_PAGINA = 20

/** Los campos de una obra, persona, colección o etiqueta que van en una lista de resultados. */
private val RESUMEN = arrayOf("id", "media_type", "title", "original_title", "name", "original_name", "overview", "poster_path",
    "backdrop_path", "release_date", "first_air_date", "genre_ids", "vote_average", "vote_count", "popularity",
    "original_language", "origin_country", "profile_path", "known_for_department", "logo_path")

/** Lo que el archivo de datos guarda de una obra para calcular sus partes, y que su ficha no lleva tal cual. */
private val INTERNOS = listOf("reparto", "equipo", "estrenos", "clasificaciones", "proveedores", "videos", "temas", "companias", "seasons", "tvdb_id")

/** Certificaciones de EE. UU. de menos a más, para certification.lte. */
private val CERTIFICACIONES = listOf("G", "PG", "PG-13", "R", "NC-17")

class ServidorTmdb(private val carpeta: File, puerto: Int = 0) : AutoCloseable {
    private val datos = File(carpeta, "datos.json").readText().let { texto ->
        val dias = ChronoUnit.DAYS.between(LocalDate.parse(JSONObject(texto).getString("hoy")), LocalDate.now())
        JSONObject(Regex("\"(\\d{4}-\\d{2}-\\d{2})").replace(texto) { "\"" + LocalDate.parse(it.groupValues[1]).plusDays(dias) })
    }
    private val peliculas = lista("peliculas").onEach { it.put("media_type", "movie") }
    private val series = lista("series").onEach { it.put("media_type", "tv") }
    private val personas = lista("personas").onEach { it.put("media_type", "person") }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
        createContext("/") { ex -> ex.use { atender(it) } }
        start()
    }
    val direccion = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)

    private fun lista(nombre: String, de: JSONObject = datos): List<JSONObject> =
        de.optJSONArray(nombre)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun textos(a: JSONArray?): Set<String> = (0 until (a?.length() ?: 0)).map { a!!.get(it).toString() }.toSet()

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (ruta.startsWith("/t/p/")) {
            val imagen = File(carpeta, "imagenes/" + ruta.substringAfterLast('/'))
            // The size segment of the path is ignored, so every size returns the same PNG from
            // imagenes/ as image/png. TMDB instead serves a file scaled to each size name.
            return enviar(ex, if (imagen.isFile) 200 else 404, if (imagen.isFile) imagen.readBytes() else ByteArray(0), "image/png")
        }
        val respuesta = when {
            // This stub accepts only the api_key query parameter and answers 401 to anything else.
            // TMDB also accepts a bearer token in the Authorization header.
            q["api_key"] !in textos(datos.getJSONArray("claves")) ->
                return json(ex, 401, fallo(7, "Invalid API key: You must be granted a valid key."))
            ruta.startsWith("/3/") -> contestar(ruta.removePrefix("/3/").trim('/').split('/'), q)
            else -> null
        }
        if (respuesta == null) json(ex, 404, fallo(34, "The resource you requested could not be found."))
        else json(ex, 200, respuesta)
    }

    private fun fallo(codigo: Int, mensaje: String) =
        JSONObject().put("success", false).put("status_code", codigo).put("status_message", mensaje)

    private fun json(ex: HttpExchange, codigo: Int, cuerpo: JSONObject) =
        enviar(ex, codigo, cuerpo.toString().toByteArray(), "application/json;charset=utf-8")

    private fun enviar(ex: HttpExchange, codigo: Int, cuerpo: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }

    /** La respuesta a una ruta de la API (sin /3/), o null si no hay tal cosa (404). */
    private fun contestar(p: List<String>, q: Map<String, String>): JSONObject? = when {
        // This configuration gives an http secure_base_url and has no profile, logo or still size
        // lists. TMDB returns an https secure_base_url and includes those size lists as well.
        p == listOf("configuration") -> JSONObject().put("images", JSONObject().put("base_url", "$direccion/t/p/")
            .put("secure_base_url", "$direccion/t/p/").put("poster_sizes", JSONArray(listOf("w92", "w185", "w342", "w500", "original")))
            .put("backdrop_sizes", JSONArray(listOf("w300", "w780", "w1280", "original"))))
        // The time window in the path (day or week) is ignored, so both give every title of the
        // type by descending popularity. TMDB ranks each window by its own activity.
        p.size == 3 && p[0] == "trending" -> pagina(obras(p[1]).sortedByDescending { it.optDouble("popularity") }, q)
        p.size == 2 && p[0] == "discover" -> pagina(descubrir(p[1] == "movie", q), q)
        p.size == 2 && p[0] == "search" -> buscar(p[1], q)
        p.size == 3 && p[0] == "genre" -> datos.getJSONObject("generos").optJSONArray(p[1])?.let { JSONObject().put("genres", it) }
        p.size == 3 && p[0] == "watch" && p[1] == "providers" -> JSONObject().put("results", datos.getJSONArray("proveedores"))
        // This stub ignores external_source, matches only imdb_id and returns no episode or season
        // results. TMDB's find requires external_source and also answers with tv_episode_results
        // and tv_season_results.
        p.size == 2 && p[0] == "find" -> JSONObject()
            .put("movie_results", JSONArray(peliculas.filter { it.optString("imdb_id") == p[1] }.map(::resumen)))
            .put("tv_results", JSONArray(series.filter { it.optString("imdb_id") == p[1] }.map(::resumen)))
            .put("person_results", JSONArray(personas.filter { it.optString("imdb_id") == p[1] }.map(::resumen)))
        p.size == 2 && p[0] == "collection" -> lista("colecciones").firstOrNull { it.optString("id") == p[1] }?.let { c ->
            resumen(c).put("parts", JSONArray(peliculas.filter { it.optInt("id") in textos(c.optJSONArray("partes")).map(String::toInt) }
                .sortedBy { it.optString("release_date") }.map(::resumen)))
        }
        p.size in 2..3 && p[0] == "person" -> personas.firstOrNull { it.optString("id") == p[1] }?.let { persona ->
            if (p.size == 3) parte(persona, p[2], q) as? JSONObject
            else conAnexos(JSONObject(persona.toString()), persona, q)
        }
        p.size >= 2 && (p[0] == "movie" || p[0] == "tv") ->
            (if (p[0] == "movie") peliculas else series).firstOrNull { it.optString("id") == p[1] }?.let { o ->
                when {
                    // The language parameter is not applied, so titles and overviews come back as
                    // stored in datos.json. TMDB translates them wherever a translation exists.
                    p.size == 2 -> conAnexos(ficha(o), o, q)
                    p[2] == "season" -> temporada(o, p.drop(3))
                    else -> parte(o, p.drop(2).joinToString("/"), q) as? JSONObject
                }
            }
        else -> null
    }

    private fun obras(tipo: String) = when (tipo) { "movie" -> peliculas; "tv" -> series; else -> peliculas + series }

    private fun resumen(o: JSONObject) = JSONObject(o, RESUMEN.filter(o::has).toTypedArray())

    private fun pagina(lista: List<JSONObject>, q: Map<String, String>): JSONObject {
        val n = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("page", n)
            .put("results", JSONArray(lista.drop((n - 1) * POR_PAGINA).take(POR_PAGINA).map(::resumen)))
            .put("total_pages", (lista.size + POR_PAGINA - 1) / POR_PAGINA).put("total_results", lista.size)
    }

    /** [valor] con "," pide que se cumplan todos; con "|", alguno; sin valor, nada. */
    private fun cumple(valor: String?, prueba: (String) -> Boolean) = when {
        valor.isNullOrEmpty() -> true
        ',' in valor -> valor.split(',').all(prueba)
        else -> valor.split('|').any(prueba)
    }

    /** Si alguna de [fechas] cae entre [campo].gte y [campo].lte; sin límites, sí. */
    private fun entre(q: Map<String, String>, campo: String, fechas: List<String>): Boolean {
        val desde = q["$campo.gte"]?.take(10); val hasta = q["$campo.lte"]?.take(10)
        return (desde == null && hasta == null) ||
            fechas.any { it.length >= 10 && (desde == null || it.take(10) >= desde) && (hasta == null || it.take(10) <= hasta) }
    }

    private fun descubrir(peli: Boolean, q: Map<String, String>): List<JSONObject> {
        val lista = (if (peli) peliculas else series).filter { o ->
            val generos = textos(o.optJSONArray("genre_ids"))
            val porPais = o.optJSONObject("estrenos") ?: JSONObject()
            val estrenos = porPais.keys().asSequence().filter { q["region"] == null || it == q["region"] }.flatMap { lista(it, porPais) }
                .filter { cumple(q["with_release_type"]) { t -> it.optString("type") == t } }.toList()
            val plataformas = o.optJSONObject("proveedores")?.optJSONObject(q["watch_region"] ?: "")
            val certificaciones = lista(q["certification_country"] ?: "", porPais)
                .map { CERTIFICACIONES.indexOf(it.optString("certification")) }.filter { it >= 0 }
            cumple(q["with_genres"]) { it in generos } &&
                cumple(q["without_genres"]?.replace(',', '|')) { it !in generos } &&
                entre(q, if (peli) "primary_release_date" else "first_air_date", listOf(o.optString(if (peli) "release_date" else "first_air_date"))) &&
                entre(q, "release_date", if (q["region"] != null || q["with_release_type"] != null) estrenos.map { it.optString("release_date") } else listOf(o.optString("release_date"))) &&
                entre(q, "air_date", lista("seasons", o).flatMap { lista("episodes", it) }.map { it.optString("air_date") }) &&
                o.optDouble("vote_average") >= (q["vote_average.gte"]?.toDoubleOrNull() ?: 0.0) &&
                o.optInt("vote_count") >= (q["vote_count.gte"]?.toDoubleOrNull()?.toInt() ?: 0) &&
                o.optInt("runtime") >= (q["with_runtime.gte"]?.toIntOrNull() ?: 0) &&
                o.optInt("runtime") <= (q["with_runtime.lte"]?.toIntOrNull() ?: Int.MAX_VALUE) &&
                (q["with_original_language"] ?: o.optString("original_language")) == o.optString("original_language") &&
                cumple(q["with_origin_country"]) { it in textos(o.optJSONArray("origin_country")) } &&
                cumple(q["with_keywords"]) { it in textos(o.optJSONArray("temas")) } &&
                cumple(q["with_companies"]) { it in textos(o.optJSONArray("companias")) } &&
                cumple(q["with_people"] ?: q["with_cast"] ?: q["with_crew"]) { it in gente(o) } &&
                cumple(q["with_watch_providers"]) { p -> plataformas?.keys()?.asSequence()?.any { p in textos(plataformas.optJSONArray(it)) } == true } &&
                cumple(q["with_watch_monetization_types"]) { plataformas?.has(it) == true } &&
                (q["certification.lte"] == null || certificaciones.any { it <= CERTIFICACIONES.indexOf(q["certification.lte"]) })
        }
        val orden = q["sort_by"] ?: "popularity.desc"
        val campo = orden.substringBeforeLast('.').replace("primary_release_date", "release_date")
        val comparar = if (campo in setOf("release_date", "first_air_date", "title", "name")) compareBy<JSONObject> { it.optString(campo) }
            else compareBy { it.optDouble(campo) }
        return lista.sortedWith(if (orden.endsWith(".asc")) comparar else comparar.reversed())
    }

    /** Las filas [persona, papel...] de "reparto" o "equipo" de una obra. */
    private fun filas(o: JSONObject, campo: String) = o.optJSONArray(campo)?.let { a -> (0 until a.length()).map { a.getJSONArray(it) } }.orEmpty()

    /** Las personas del reparto y del equipo de una obra, por id. */
    private fun gente(o: JSONObject) = (filas(o, "reparto") + filas(o, "equipo")).map { it.get(0).toString() }

    private fun sinAcentos(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    private fun buscar(que: String, q: Map<String, String>): JSONObject? {
        val lista = when (que) {
            "movie", "tv" -> obras(que)
            "multi" -> peliculas + series + personas
            "person" -> personas
            "collection" -> lista("colecciones")
            "keyword" -> lista("temas")
            "company" -> lista("companias")
            else -> return null
        }
        val palabras = sinAcentos(q["query"].orEmpty()).split(' ').filter { it.isNotEmpty() }
        return pagina(lista.filter { o ->
            val nombres = listOf("title", "original_title", "name", "original_name").map { sinAcentos(o.optString(it)) }
            palabras.isNotEmpty() && nombres.any { n -> palabras.all { it in n } }
        }.sortedByDescending { it.optDouble("popularity") }, q)
    }

    /** [f] con las partes que pide append_to_response. */
    private fun conAnexos(f: JSONObject, o: JSONObject, q: Map<String, String>): JSONObject {
        q["append_to_response"]?.split(',')?.forEach { a -> parte(o, a, q)?.let { f.put(a, it) } }
        return f
    }

    /** La ficha de una obra: lo guardado, con los géneros, la colección, las productoras y, en una serie, sus temporadas. */
    private fun ficha(o: JSONObject): JSONObject {
        val f = JSONObject(o, o.keys().asSequence().filter { it !in INTERNOS }.toList().toTypedArray())
        val tipo = if (o.optString("media_type") == "movie") "movie" else "tv"
        val generos = textos(o.optJSONArray("genre_ids"))
        f.put("genres", JSONArray(lista(tipo, datos.getJSONObject("generos")).filter { it.optString("id") in generos }))
        if (tipo == "movie") {
            lista("colecciones").firstOrNull { o.optString("id") in textos(it.optJSONArray("partes")) }
                ?.let { f.put("belongs_to_collection", JSONObject(it, arrayOf("id", "name", "poster_path", "backdrop_path"))) }
            val companias = textos(o.optJSONArray("companias"))
            return f.put("production_companies", JSONArray(lista("companias").filter { it.optString("id") in companias }))
        }
        val temporadas = lista("seasons", o)
        val episodios = temporadas.flatMap { t -> lista("episodes", t).map { episodio(o, t, it) } }
        val hoy = LocalDate.now().toString()
        f.put("seasons", JSONArray(temporadas.map { t ->
            JSONObject(t, arrayOf("season_number", "name", "air_date", "poster_path", "overview")).put("episode_count", lista("episodes", t).size)
        }))
        f.put("number_of_seasons", temporadas.size).put("number_of_episodes", episodios.size)
        f.put("last_episode_to_air", episodios.lastOrNull { it.optString("air_date") <= hoy } ?: JSONObject.NULL)
        f.put("next_episode_to_air", episodios.firstOrNull { it.optString("air_date") > hoy } ?: JSONObject.NULL)
        f.put("last_air_date", episodios.lastOrNull { it.optString("air_date") <= hoy }?.optString("air_date") ?: JSONObject.NULL)
        return f.put("created_by", JSONArray(equipo(o).filter { it.optString("job") == "Creator" }))
    }

    private fun episodio(serie: JSONObject, t: JSONObject, e: JSONObject) = JSONObject(e.toString())
        .put("season_number", t.optInt("season_number")).put("show_id", serie.optInt("id"))
        .put("id", serie.optInt("id") * 10000 + t.optInt("season_number") * 100 + e.optInt("episode_number"))

    /** tv/{id}/season/{n} y tv/{id}/season/{n}/episode/{e}. */
    private fun temporada(o: JSONObject, p: List<String>): JSONObject? {
        val t = lista("seasons", o).firstOrNull { it.optString("season_number") == p.firstOrNull() } ?: return null
        val episodios = lista("episodes", t).map { episodio(o, t, it) }
        return when {
            p.size == 1 -> JSONObject(t.toString()).put("episodes", JSONArray(episodios))
            p.size == 3 && p[1] == "episode" -> episodios.firstOrNull { it.optString("episode_number") == p[2] }
            else -> null
        }
    }

    private fun persona(id: Any) = personas.firstOrNull { it.optString("id") == id.toString() }

    private fun reparto(o: JSONObject) = filas(o, "reparto").mapIndexedNotNull { i, r ->
        persona(r.get(0))?.let { resumen(it).put("character", r.getString(1)).put("order", i) }
    }

    private fun equipo(o: JSONObject) = filas(o, "equipo").mapNotNull { r ->
        persona(r.get(0))?.let { resumen(it).put("job", r.getString(1)).put("department", r.getString(2)) }
    }

    /** Una parte de una obra o persona, por su nombre en la ruta o en append_to_response. */
    private fun parte(o: JSONObject, nombre: String, q: Map<String, String>): Any? = when (nombre) {
        "credits" -> JSONObject().put("id", o.optInt("id")).put("cast", JSONArray(reparto(o))).put("crew", JSONArray(equipo(o)))
        "aggregate_credits" -> {
            // Every cast and crew member gets the series' total episode count and a single role or
            // job. TMDB reports, per person, only the episodes they appear in, with each of their
            // roles.
            val capitulos = lista("seasons", o).sumOf { lista("episodes", it).size }
            JSONObject().put("id", o.optInt("id"))
                .put("cast", JSONArray(reparto(o).map { c ->
                    c.put("roles", JSONArray().put(JSONObject().put("character", c.remove("character")).put("episode_count", capitulos)))
                        .put("total_episode_count", capitulos)
                }))
                .put("crew", JSONArray(equipo(o).map { c ->
                    c.put("jobs", JSONArray().put(JSONObject().put("job", c.remove("job")).put("episode_count", capitulos)))
                        .put("total_episode_count", capitulos)
                }))
        }
        "combined_credits" -> {
            val id = o.optString("id")
            fun de(campo: String) = (peliculas + series).flatMap { obra -> filas(obra, campo).filter { it.get(0).toString() == id }.map { obra to it } }
            JSONObject().put("id", o.optInt("id"))
                .put("cast", JSONArray(de("reparto").map { (obra, r) -> resumen(obra).put("character", r.getString(1)) }))
                .put("crew", JSONArray(de("equipo").map { (obra, r) -> resumen(obra).put("job", r.getString(1)).put("department", r.getString(2)) }))
        }
        "release_dates" -> JSONObject().put("id", o.optInt("id")).put("results", JSONArray(
            (o.optJSONObject("estrenos") ?: JSONObject()).let { e -> e.keys().asSequence().map { pais ->
                JSONObject().put("iso_3166_1", pais).put("release_dates", e.getJSONArray(pais)) }.toList() }))
        "content_ratings" -> JSONObject().put("id", o.optInt("id")).put("results", JSONArray(
            (o.optJSONObject("clasificaciones") ?: JSONObject()).let { c -> c.keys().asSequence().map { pais ->
                JSONObject().put("iso_3166_1", pais).put("rating", c.getString(pais)) }.toList() }))
        "images" -> {
            val idiomas = q["include_image_language"]?.split(',')
            fun imagen(campo: String, aspecto: Double) = JSONArray(listOfNotNull(o.optString(campo).takeIf { it.isNotEmpty() && (idiomas == null || "null" in idiomas) }
                ?.let { JSONObject().put("file_path", it).put("iso_639_1", JSONObject.NULL).put("aspect_ratio", aspecto).put("vote_average", 5.0).put("vote_count", 1) }))
            // This stub returns at most one poster and one backdrop, each with a fixed vote of
            // 5.0, and never any logos. They appear only when include_image_language is absent or
            // contains "null". TMDB lists every uploaded image, tagged with its language.
            JSONObject().put("id", o.optInt("id")).put("posters", imagen("poster_path", 0.667))
                .put("backdrops", imagen("backdrop_path", 1.778)).put("logos", JSONArray())
        }
        "videos" -> {
            val idiomas = q["include_video_language"]?.split(',') ?: listOfNotNull(q["language"]?.take(2)?.takeIf { it.isNotEmpty() })
            JSONObject().put("id", o.optInt("id"))
                .put("results", JSONArray(lista("videos", o).filter { idiomas.isEmpty() || it.optString("iso_639_1") in idiomas }))
        }
        "external_ids" -> JSONObject(o, arrayOf("id", "imdb_id", "tvdb_id").filter(o::has).toTypedArray())
        "recommendations", "similar" -> {
            val generos = textos(o.optJSONArray("genre_ids"))
            // Both recommendations and similar rank same-type works by how many genres they share
            // with this one, then by popularity; each shared genre adds 1000 to the sort key. TMDB
            // computes each list with its own separate method.
            pagina(obras(if (o.optString("media_type") == "movie") "movie" else "tv")
                .filter { it !== o && textos(it.optJSONArray("genre_ids")).any { g -> g in generos } }
                .sortedByDescending { textos(it.optJSONArray("genre_ids")).count { g -> g in generos } * 1000 + it.optDouble("popularity") }, q)
        }
        "watch/providers" -> JSONObject().put("id", o.optInt("id")).put("results", JSONObject().also { r ->
            val porPais = o.optJSONObject("proveedores") ?: JSONObject()
            for (pais in porPais.keys()) r.put(pais, JSONObject().put("link", "$direccion/${o.optString("media_type")}/${o.optInt("id")}/watch").also { modos ->
                for (modo in porPais.getJSONObject(pais).keys()) modos.put(modo, JSONArray(lista("proveedores")
                    .filter { it.optString("provider_id") in textos(porPais.getJSONObject(pais).getJSONArray(modo)) }))
            })
        })
        else -> null
    }
}

fun main(args: Array<String>) {
    val servidor = ServidorTmdb(File(args.getOrElse(0) { "stubs/servidores/tmdb" }), args.getOrNull(1)?.toInt() ?: 0)
    println("TMDB de prueba en ${servidor.direccion}/3/ (claves en datos.json)")
}
