package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los emitidos de una serie: cuáles salieron ya y cuáles están por estrenar.
 * La fecha de un episodio es la que decide si ya salió.
 */
class Futuros(
    private val lista: List<Pair<Int, Int>>,
    private val temporadaDe: (Int) -> JSONArray?,
    private val fichaJson: JSONObject?,
    private val hoyIso: String,
) {
    // Perezoso Y cacheado: las fechas se piden UNA sola vez por temporada.
    private val fechas = HashMap<Int, Map<Int, String>?>()
    val cuentan: List<Pair<Int, Int>> by lazy {
        ReglasVistaEntera.emitidos(
            lista, { t, e -> fechaDe(t, e) },
            ReglasVistaEntera.ultimoDe(fichaJson), hoyIso,
            ReglasVistaEntera.proximoDe(fichaJson),
        )
    }
    private val siCuentan: HashSet<Pair<Int, Int>> by lazy { cuentan.toHashSet() }
    private val enLista: HashSet<Pair<Int, Int>> by lazy { lista.toHashSet() }

    /** La fecha de emisión de un episodio ("" si no consta). null = no se pudo averiguar. */
    fun fechaDe(t: Int, e: Int): String? {
        // containsKey rather than a get-null check, so a season whose fetch returned null is
        // cached too and temporadaDe is never called twice for it.
        if (!fechas.containsKey(t)) {
            fechas[t] = temporadaDe(t)?.let { eps ->
                // `e` es el número de episodio (episode_number); si alguno no lo trae,
                // se usa la posición en la temporada.
                val porNumero = (0 until eps.length())
                    .all { eps.optJSONObject(it)?.has("episode_number") == true }
                (0 until eps.length()).mapNotNull { idx ->
                    eps.optJSONObject(idx)?.let {
                        // Falls back to position only when any entry lacks episode_number, so the
                        // third entry counts as episode 3.
                        val numero = if (porNumero) it.optInt("episode_number") else idx + 1
                        numero to it.optString("air_date")
                    }
                }.toMap()
            }
        }
        // null means the season could not be fetched; an episode missing from a fetched season
        // gives "" instead.
        return fechas[t]?.let { it[e] ?: "" }
    }

    /** Si el episodio aún no ha salido: los de la lista se miden contra los emitidos, el resto por su fecha. */
    fun futuro(t: Int, e: Int): Boolean {
        // Season 0 and below are never treated as upcoming.
        if (t <= 0) return false
        // Listed episodes are judged against cuentan; others by their date, with an unknown date
        // passed as "".
        return if ((t to e) in enLista) (t to e) !in siCuentan
        else ReglasVistaEntera.esFutura(fechaDe(t, e) ?: "", hoyIso)
    }

    companion object {
        /**
         * Los accesos externos, reasignables: la temporada guardada, la ficha y la fecha
         * de hoy. `de` los usa.
         */
        var temporada: (String, Int) -> JSONArray? = { id, t ->
            Tmdb.guardado("tv/$id/season/$t")?.optJSONArray("episodes")
        }
        var ficha: (String) -> JSONObject? = { Tmdb.ficha("tv/$it") }
        var hoy: () -> String = { hoyIso() }

        /**
         * Los futuros de una serie según su SerieSegun; sin lista propia, la lista sale
         * de las temporadas de la ficha.
         */
        fun de(id: String, segun: SerieSegun?): Futuros {
            val fichaJson = ficha(id)
            // With no list at all, every episode falls to the date check in futuro.
            return Futuros(listaDe(segun, fichaJson) ?: emptyList(), { t -> temporada(id, t) },
                fichaJson, hoy())
        }

        fun listaDe(segun: SerieSegun?, fichaJson: JSONObject?): List<Pair<Int, Int>>? =
            segun?.en?.lista ?: fichaJson?.optJSONArray("seasons")?.let { tv ->
                ReglasSeguir.listaDe((0 until tv.length()).mapNotNull { tv.optJSONObject(it) }
                    .map { Triple(it.optInt("season_number"), null as List<Int>?, it.optInt("episode_count")) }).first
            }
    }
}
