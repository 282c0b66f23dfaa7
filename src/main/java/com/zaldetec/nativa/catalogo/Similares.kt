package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Topes
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lo parecido a una obra: lo que TMDB recomienda viniendo de ella.
 */
object Similares {
    /** Cuántas se devuelven como mucho. */
    const val CUANTAS = 20

    private val sabidas: MutableMap<String, List<Obra>> = Topes.masUsados(60)

    suspend fun de(clave: String): List<Obra>? {
        // A stored list, even an empty one, is returned without asking TMDB again.
        sabidas[clave]?.let { return it }
        val tipo = if (clave.startsWith("movie/")) "pelicula" else "serie"
        val recs: JSONObject =
            Tmdb.pedir("$clave/recommendations") ?: return null
        val lista = recs.optJSONArray("results")
        // Sin recomendaciones y fuera del modo libre se piden las similares.
        val usadas = if ((lista?.length() ?: 0) == 0 && !Tmdb.esLibre) {
            // If the similar request fails, the empty recommendations are kept.
            Tmdb.pedir("$clave/similar") ?: recs
        } else recs
        // For "movie/123" this is "123", so the work is left out of its own list.
        val propia = clave.substringAfter('/')
        val vistas = obrasDe(usadas.optJSONArray("results"), tipo)
            .filter { it.tmdb != propia }
            .distinctBy { it.clave }
            .take(CUANTAS)
        sabidas[clave] = vistas
        return vistas
    }

    private fun obrasDe(arr: JSONArray?, tipo: String): List<Obra> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
            .filter { it.optLong("id") > 0 }
            .map { Obra.de(it, tipo) }
}
