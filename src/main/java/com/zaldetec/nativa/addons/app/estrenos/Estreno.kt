package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Busqueda
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.SinopsisLimpia
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Un estreno del catálogo. Para series, un episodio o una temporada/lote. */
data class Estreno(
    val tipo: String,
    val tmdb: String?,
    val imdb: String?,
    val titulo: String,
    val cartel: String?,
    val fondo: String?,
    val fecha: LocalDate,
    /** Clases de reproducción que hay donde emite: suscripcion, alquiler, compra, gratis, digital. */
    val clases: Set<String>,
    /** Plataformas donde emite. */
    val plataformas: Map<String, String>,
    val temporada: Int? = null,
    val episodio: Int? = null,
    /** Si hay rango (lote de varios episodios o temporada completa), último episodio. */
    val hastaEpisodio: Int? = null,
    /** El estreno original de la serie (episodio 1). */
    val serieNueva: Boolean = false,
    /** Ids de género de la obra. */
    val generos: List<Int> = emptyList(),
    /** Valoración, popularidad y sinopsis de la obra. */
    val nota: Double = 0.0,
    val votos: Int = 0,
    val popularidad: Double = 0.0,
    val sinopsis: String = "",
    /** De qué fuentes salió. */
    val fuentes: Set<String> = emptySet(),
    /** Id de Playmax, si lo hay. */
    val playmax: Int? = null,
    /** Año de estreno. */
    val anio: String = "",
    /** Idioma de origen. */
    val idioma: String = "",
    /** Id de Simkl. */
    val simkl: String = "",
    /** Rastro de fuentes que se muestra y se guarda; por defecto, el mismo que [fuentes]. */
    val origen: Set<String> = fuentes,
) {
    /**
     * Key for one release day. Episodes of the same season on the same date share it, while a
     * different season or date does not. A movie with tmdb "123" dated 2024-05-01 gives
     * "pelicula/123|2024-05-01|". With temporada 2 the key ends in "|2" instead.
     */
    val clave: String get() = "$obraClave|$fecha|${temporada ?: ""}"

    /** Películas, series nuevas y primeros episodios (o sin número de episodio) cuentan como estreno. */
    val esEstreno: Boolean get() = tipo == "pelicula" || serieNueva || (episodio ?: 1) <= 1

    /** Peso del estreno para ordenar: su popularidad. */
    val ranking: Double get() = popularidad

    /** Obra del catálogo con los datos del estreno. */
    fun obra() = Obra(
        tipo, tmdb ?: "", titulo, cartel, fondo, fecha.toString(),
        nota, votos, popularidad, sinopsis, generos, idioma,
    )

    /** Identidad de la obra, sin temporada: por id de TMDB o, si falta, por el título normalizado. */
    val obraClave: String get() = "$tipo/${tmdb ?: "~" + Busqueda.plano(titulo)}"

    // Fusiona dos estrenos: lo que ya hay manda y el otro rellena lo que falta.
    infix fun con(o: Estreno): Estreno =
        copy(
            tmdb = tmdb ?: o.tmdb,
            imdb = imdb ?: o.imdb,
            cartel = cartel ?: o.cartel,
            fondo = fondo ?: o.fondo,
            // El título del otro solo gana si viene de TMDB y este no.
            titulo = if ("tmdb" in fuentes || o.titulo.isBlank() || "tmdb" !in o.fuentes) titulo else o.titulo,
            clases = (clases + o.clases).let { c -> if (c.any { it in CONCRETAS }) c - "digital" else c },
            plataformas = plataformas + o.plataformas,
            // Rango de episodios: el más temprano y el más tardío.
            episodio = listOfNotNull(episodio, o.episodio).minOrNull(),
            hastaEpisodio = listOfNotNull(hastaEpisodio, o.hastaEpisodio).maxOrNull(),
            serieNueva = serieNueva || o.serieNueva,
            // El primero que traiga géneros/valoración gana.
            generos = generos.ifEmpty { o.generos },
            nota = when { nota > 0 -> nota; else -> o.nota },
            votos = maxOf(votos, o.votos),
            popularidad = maxOf(popularidad, o.popularidad),
            sinopsis = sinopsis.ifBlank { o.sinopsis },
            fuentes = fuentes + o.fuentes,
            origen = origen + o.origen,
            playmax = playmax ?: o.playmax,
            anio = anio.ifEmpty { o.anio },
            idioma = idioma.ifEmpty { o.idioma },
            simkl = simkl.ifEmpty { o.simkl },
        )

    /**
     * Sets are written sorted, so the same release always serialises to the same text. Absent
     * optionals become JSON null, which deJson reads back as null. Platforms go out as [key, web]
     * pairs.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("tipo", tipo)
        .put("tmdb", tmdb ?: JSONObject.NULL)
        .put("imdb", imdb ?: JSONObject.NULL)
        .put("titulo", titulo)
        .put("cartel", cartel ?: JSONObject.NULL)
        .put("fondo", fondo ?: JSONObject.NULL)
        .put("fecha", fecha.toString())
        .put("clases", JSONArray(clases.sorted()))
        .put("plat", JSONArray(plataformas.map { (clave, web) -> JSONArray().put(clave).put(web) }))
        .put("t", temporada ?: JSONObject.NULL)
        .put("e", episodio ?: JSONObject.NULL)
        .put("h", hastaEpisodio ?: JSONObject.NULL)
        .put("nueva", serieNueva)
        .put("gen", JSONArray(generos))
        .put("nota", nota).put("votos", votos).put("pop", popularidad).put("sin", sinopsis)
        .put("fuentes", JSONArray(fuentes.sorted()))
        .put("pm", playmax ?: JSONObject.NULL).put("anio", anio).put("idioma", idioma).put("simkl", simkl)
        .put("origen", JSONArray(origen.sorted()))

    companion object {
        /** Clases CONCRETAS: mientras haya una, 'digital' sobra. */
        val CONCRETAS = setOf("suscripcion", "alquiler", "compra", "gratis")

        // Only fecha is required. A missing key or a date not in ISO form (yyyy-MM-dd) throws.
        // Every other field falls back to null, zero, empty or "pelicula".
        fun deJson(o: JSONObject): Estreno {
            // Entries that are not arrays are skipped. A repeated platform key keeps the last
            // pair, and a missing second value becomes "".
            val plat = buildMap {
                val arr = o.optJSONArray("plat")
                if (arr != null) for (i in 0 until arr.length()) {
                    val par = arr.optJSONArray(i) ?: continue
                    put(par.optString(0), par.optString(1))
                }
            }
            // Read before building the object because origen falls back to these sources when none
            // are stored. Passing origen explicitly bypasses the constructor default.
            val fuentes = lista(o, "fuentes").toSet()
            // The synopsis is cleaned again on load against the stored title.
            return Estreno(
                tipo = o.optString("tipo", "pelicula"),
                tmdb = texto(o, "tmdb"),
                imdb = texto(o, "imdb"),
                titulo = o.optString("titulo"),
                cartel = texto(o, "cartel"),
                fondo = texto(o, "fondo"),
                fecha = LocalDate.parse(o.getString("fecha")),
                clases = lista(o, "clases").toSet(),
                plataformas = plat,
                temporada = entero(o, "t"),
                episodio = entero(o, "e"),
                hastaEpisodio = entero(o, "h"),
                serieNueva = o.optBoolean("nueva"),
                generos = o.optJSONArray("gen")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } } ?: emptyList(),
                nota = o.optDouble("nota", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                votos = o.optInt("votos"),
                popularidad = o.optDouble("pop", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                sinopsis = SinopsisLimpia.limpiar(o.optString("sin"), listOf(o.optString("titulo"))),
                fuentes = fuentes,
                playmax = entero(o, "pm"),
                anio = o.optString("anio"),
                idioma = o.optString("idioma"),
                simkl = o.optString("simkl"),
                // Sin 'origen' guardado, se usa 'fuentes'.
                origen = lista(o, "origen").toSet().ifEmpty { fuentes },
            )
        }

        // A JSON null, a missing key and an empty string all come back as null, matching how aJson
        // writes absent values.
        private fun texto(o: JSONObject, clave: String): String? =
            if (o.isNull(clave)) null else o.optString(clave).ifEmpty { null }

        // optInt devolvería 0 para un null o una clave que falta; aquí se devuelve null.
        private fun entero(o: JSONObject, clave: String): Int? =
            if (o.isNull(clave) || !o.has(clave)) null else o.optInt(clave)

        // A missing key or a value that is not an array gives an empty list instead of failing.
        private fun lista(o: JSONObject, clave: String): List<String> {
            val arr = o.optJSONArray(clave) ?: return emptyList()
            return (0 until arr.length()).map { arr.optString(it) }
        }
    }
}
