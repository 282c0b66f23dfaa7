package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Idiomas
import org.json.JSONObject

object Generos {
    // {etiqueta en español, id de película, id de serie} (null si el género no existe en ese tipo)
    val TODOS = listOf(
        Triple("Acción", 28, 10759),
        Triple("Aventura", 12, 10759),
        Triple("Animación", 16, 16),
        Triple("Comedia", 35, 35),
        Triple("Crimen", 80, 80),
        Triple("Documental", 99, 99),
        Triple("Drama", 18, 18),
        Triple("Familia", 10751, 10751),
        Triple("Fantasía", 14, 10765),
        Triple("Ciencia ficción", 878, 10765),
        Triple("Terror", 27, null),
        Triple("Misterio", 9648, 9648),
        Triple("Suspense", 53, null),
        Triple("Romance", 10749, null),
        Triple("Historia", 36, null),
        Triple("Bélica", 10752, 10768),
        Triple("Western", 37, 37),
        Triple("Música", 10402, null),
        Triple("Infantil", null, 10762),
        Triple("Telenovela", null, 10766),
        Triple("Película de TV", 10770, null),
    )

    fun idsDe(tipo: String, etiquetas: List<String>): List<Int?> = TODOS
        .filter { it.first in etiquetas }
        .map { if (tipo == "pelicula") it.second else it.third }

    /** Etiquetas en español de los ids dados, sin repetir. */
    fun deIds(tipo: String, ids: List<Int>): List<String> = ids
        .flatMap { id -> TODOS.filter { (if (tipo == "pelicula") it.second else it.third) == id } }
        .map { it.first }
        .toSet().toList()

    /**
     * Géneros de una ficha para enseñar, en el idioma de [Tmdb], cada uno con un espacio
     * de ancho cero al final.
     */
    fun deFicha(ficha: JSONObject?, tipo: String, limite: Int = Int.MAX_VALUE): List<String> =
        paraEnsenar(
            tipo = tipo,
            pares = ficha?.optJSONArray("genres")?.let { genres ->
                (0 until genres.length()).mapNotNull { i ->
                    val g = genres.optJSONObject(i) ?: return@mapNotNull null
                    // A JSON null name is turned into Kotlin null here rather than read as text. A
                    // missing id reads as 0.
                    g.optInt("id") to g.takeUnless { it.isNull("name") }?.optString("name")
                }
            }.orEmpty(),
            libre = ficha?.has("_libre") == true,
            idioma = Tmdb.idioma,
            limite = limite,
        ).map { it + "\u200b" }

    /**
     * Nombre de un género en el idioma pedido (o el de la app) con un espacio de ancho cero pegado.
     */
    fun etiqueta(genero: String, idioma: String? = null): String =
        rotulo(genero, idioma ?: Idiomas.app()) + "\u200b"

    /**
     * Nombres de una lista de géneros separados por comas, cada uno con su espacio invisible.
     */
    fun etiquetas(generos: List<String>, idioma: String? = null): String =
        generos.joinToString(", ") { etiqueta(it, idioma) }

    fun paraEnsenar(
        tipo: String,
        pares: List<Pair<Int, String?>>,
        libre: Boolean,
        idioma: String?,
        limite: Int = Int.MAX_VALUE,
    ): List<String> = pares.mapNotNull { (id, nombre) ->
        val sano = nombre?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        // The TMDB id wins, then a name match, then the trimmed raw name. Entries with none of
        // these are dropped. Duplicates are removed before take, so they don't use up the limit.
        GenerosTmdb.nombre(tipo, id, idioma) ?: sano?.let { porNombre(tipo, it, idioma) } ?: sano
    }.distinct().take(limite)

    /**
     * Busca por nombre, en inglés o en el idioma pedido, un género de TMDB en los dos tipos
     * y lo devuelve en el idioma pedido.
     */
    fun porNombre(tipo: String, nombre: String, idioma: String?): String? {
        val tanteo = GenerosTmdb.normalizar(nombre)
        // The requested type is searched first, then the other one, so a name found in both
        // returns the requested type's wording.
        for (ambito in listOf(tipo, if (tipo == "pelicula") "serie" else "pelicula")) {
            for (id in GenerosTmdb.lista(ambito)) {
                val otro = GenerosTmdb.nombre(ambito, id, "en")
                val aqui = GenerosTmdb.nombre(ambito, id, idioma)
                // && binds tighter than ||, so an exact match against the requested-language name
                // still counts when normalizing leaves nothing.
                if (tanteo.isNotEmpty() &&
                    (GenerosTmdb.normalizar(otro) == tanteo || GenerosTmdb.normalizar(aqui) == tanteo) ||
                    nombre == aqui
                ) {
                    return aqui
                }
            }
        }
        return null
    }

    /**
     * La etiqueta de un género en el idioma pedido, sin el espacio invisible; si no se
     * encuentra, la etiqueta tal cual.
     */
    fun rotulo(etiqueta: String, idioma: String?): String {
        val t = TODOS.firstOrNull { it.first == etiqueta } ?: return etiqueta
        // The movie name is tried before the series name.
        t.second?.let { GenerosTmdb.nombre("pelicula", it, idioma) }?.let { return it }
        t.third?.let { GenerosTmdb.nombre("serie", it, idioma) }?.let { return it }
        return etiqueta
    }

    /**
     * Si los géneros elegidos casan con los ids de la ficha: todos cuando [libre], alguno si no.
     */
    fun casan(tipo: String, idsFicha: List<Int>, generosUsuario: Collection<String>, libre: Boolean): Boolean {
        val usuario = generosUsuario.map { idsDe(tipo, listOf(it)).filterNotNull() }
        // With libre, every chosen genre must match. A label with no id for this type makes it
        // false, and an empty selection makes it true. Otherwise such labels are skipped, and an
        // empty selection is false.
        return if (libre) usuario.all { ids -> ids.any { it in idsFicha } }
        else usuario.any { it.isNotEmpty() && it.any { id -> id in idsFicha } }
    }

    /**
     * Ids de géneros a partir de las etiquetas; si no sale ninguno, los de la ficha que
     * TMDB conoce para este tipo.
     */
    fun deLaFichaLibre(tipo: String, etiquetas: List<String>, fichaGeneros: List<Int>): List<Int> {
        val ids = GenerosTmdb.deFuente(tipo, etiquetas)
        // Sin coincidencias por etiqueta, quedan los ids de la ficha que TMDB conoce para este tipo.
        if (ids.isEmpty()) return fichaGeneros.filter { it in GenerosTmdb.lista(tipo) }.distinct()
        return ids
    }
}
