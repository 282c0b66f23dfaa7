/*
 * Builds a person-based catalogue: on the first `mas` call it fetches each configured person's
 * combined credits, merges their works by `modoPersonas`, filters them by `conf.filtros` and the
 * country, and sorts them once. The result is cached in `todas` and handed out in pages, with
 * `dadas` counting how many were already returned.
 */
package com.zaldetec.nativa.catalogo

import org.json.JSONObject

class DeFilmografia(
    private val tipo: String,
    private val conf: ColeccionConf,
    private val orden: String,
    private val asc: Boolean,
) : Fuente {
    private var todas: List<Obra>? = null
    private var dadas = 0

    /**
     * While nothing is loaded yet, this reports true so the first `mas` call triggers the load.
     */
    override val hayMas: Boolean get() = todas == null || dadas < todas!!.size
    override val total: Int get() = todas?.size ?: 0

    private suspend fun cargar(): List<Obra> {
        val apiMedia = if (tipo == "pelicula") "movie" else "tv"
        // CADA persona da su conjunto; por id en crudo para los filtros.
        val porId = HashMap<String, JSONObject>()
        var conjunto: Set<String>? = null
        for (p in conf.personas) {
            val ids = HashSet<String>()
            // A null response or a missing cast/crew array leaves `ids` empty, which in "todas"
            // mode empties the whole intersection.
            val fp = Tmdb.persona("${p.id}")
            val cc = fp?.optJSONObject("combined_credits")
            for (grupo in listOf("cast", "crew")) {
                val arr = cc?.optJSONArray(grupo) ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.optString("media_type") != apiMedia) continue
                    // Keys look like "movie/550", so movie and TV ids never collide.
                    val k = "$apiMedia/${o.optLong("id")}"
                    ids.add(k)
                    // A work in both cast and crew keeps its first JSON object.
                    if (!porId.containsKey(k)) porId[k] = o
                }
            }
            // The first person seeds the set; for example {1,2} and {2,3} give {2} under "todas"
            // and {1,2,3} otherwise.
            conjunto = when {
                conjunto == null -> ids
                conf.modoPersonas == "todas" -> conjunto!!.intersect(ids)   // obras en común
                else -> conjunto!!.toMutableSet().apply { addAll(ids) }     // obras de cualquiera
            }
        }
        val f = conf.filtros
        val incl = Generos.idsDe(tipo, f.generos)
        val excl = Generos.idsDe(tipo, f.sinGeneros).filterNotNull().toSet()
        val filtradas = (conjunto ?: emptySet<String>())
            .mapNotNull { porId[it] }
            .filter { o ->
                val ids = o.optJSONArray("genre_ids")
                    ?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
                // Works without genre ids skip this exclusion check.
                if (ids.isNotEmpty() && (ids.any { it in Tmdb.GENEROS_FUERA || it in excl })) return@filter false
                if (f.generos.isNotEmpty()) {
                    if (f.todos) {
                        // In match-all mode, any genre name that maps to null makes every work
                        // fail.
                        if (incl.contains(null)) return@filter false
                        if (!ids.containsAll(incl.filterNotNull())) return@filter false
                    } else if (ids.isEmpty() || ids.none { it in incl }) return@filter false
                }
                // The year is the first four characters of the date; an empty or malformed date
                // gives null, which fails any `desde`/`hasta` bound.
                val anio = (o.optString(
                    if (tipo == "pelicula") "release_date" else "first_air_date"
                ).take(4)).toIntOrNull()
                if (f.desde != null && (anio == null || anio < f.desde!!)) return@filter false
                if (f.hasta != null && (anio == null || anio > f.hasta!!)) return@filter false
                if (f.nota > 0 && o.optDouble("vote_average", 0.0) < f.nota) return@filter false
                if (f.votos > 0 && o.optInt("vote_count") < f.votos) return@filter false
                if (f.idioma.isNotEmpty() && o.optString("original_language") != f.idioma) return@filter false
                if (conf.pais.isNotEmpty()) {
                    val paises = o.optJSONArray("origin_country")
                        ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
                    if (!paises.contains(conf.pais)) return@filter false
                }
                true
            }
        val lista = filtradas.map { Obra.de(it, tipo) }
        // Descending order swaps the arguments to `comparar` instead of reversing the list.
        return if (asc) lista.sortedWith { a, b -> comparar(a, b, orden) }
        else lista.sortedWith { a, b -> comparar(b, a, orden) }
    }

    override suspend fun mas(cuanto: Int): List<Obra> {
        val base = todas ?: cargar().also { todas = it }
        // Past the end this yields an empty page, and `hayMas` turns false.
        val pag = base.drop(dadas).take(cuanto)
        dadas += pag.size
        return pag
    }
}
