package com.zaldetec.nativa.datos

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado de seguimiento del usuario, guardado por perfil.
 */
object Seguimiento {
    /**
     * True only for a key not in nuevos and not followed whose saved time is at most 120 seconds
     * past its progress value; a missing progress entry counts as 0, and no saved entry gives
     * false.
     */
    private fun esReciente(
        nuevos: Map<String, *>, slugsSeguidas: Set<String>, guardados: Map<String, Guardado>,
        progreso: JSONObject, e: String
    ): Boolean = !nuevos.containsKey(e) && e !in slugsSeguidas
            && (guardados[e]?.run { cuando <= progreso.optLong(e) + 120 } ?: false)

    /**
     * Arma el historial: peliculas con sus ids y series agrupadas por temporada y episodio,
     * cada una con su hora de visto si la hay.
     */
    private fun historial(claves: List<Pair<String, Long?>>): JSONObject {
        val pelis = JSONArray()
        // Shows keep first-seen order; seasons are sorted by number.
        val series = linkedMapOf<Long, MutableMap<Int, JSONArray>>()
        for ((clave, cuando) in claves) {
            // Keys obra cannot resolve are skipped.
            val obra = obra(clave) ?: continue
            if (obra.tipo == "movie") {
                val item = JSONObject().put("ids", ids(obra.n))
                // A null or non-positive time leaves out watched_at.
                if (cuando != null && cuando > 0) item.put("watched_at", iso(cuando))
                pelis.put(item)
                continue
            }
            // Las temporadas se ordenan por numero
            val temporadas = series.getOrPut(obra.n) { sortedMapOf() }
            // Non-movie entries need a season; a null s throws here.
            val episodios = temporadas.getOrPut(obra.s!!) { JSONArray() }
            val episodio = JSONObject().put("number", obra.e)
            if (cuando != null && cuando > 0) episodio.put("watched_at", iso(cuando))
            episodios.put(episodio)
        }
        val historial = JSONObject()
        // Empty groups are left out, so no usable keys yields an empty object.
        if (pelis.length() > 0) historial.put("movies", pelis)
        if (series.isNotEmpty()) {
            val shows = series.map { (n, temporadas) ->
                JSONObject().put("ids", ids(n)).put("seasons", JSONArray(temporadas.map { (t, episodios) ->
                    JSONObject().put("number", t).put("episodes", episodios)
                }))
            }
            historial.put("shows", JSONArray(shows))
        }
        return historial
    }

    /** Los ids cruzados: positivo es tmdb, el resto tvdb con el signo cambiado. */
    private fun ids(n: Long): JSONObject =
        if (n > 0) JSONObject().put("tmdb", n) else JSONObject().put("tvdb", -n)

    private fun iso(segundos: Long): String =
        DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(segundos))

    internal fun leerEstado(): JSONObject = Datos.leer("seguimiento_" + perfil())
}
