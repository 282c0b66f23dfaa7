package com.zaldetec.nativa.addons

import org.json.JSONArray

object Enlaces {
    /** Deja el nombre del enlace en una sola línea limpia */
    private fun nombreDelEnlaceLimpio(s: String): String =
        s.replace(Regex("\\s+"), " ").trim()

    /** Una entrada a olvidar: su segundo valor es cero y, si trae un tercero, coincide con s */
    private fun olvidarMalos(s: String, array: JSONArray): Boolean {
        // A missing or non-numeric second value reads as -1, so it never counts as zero.
        val cauce = array.optInt(1, -1); val marca = if (cauce == 0) array.optString(2) else null
        // Entries with fewer than three values are forgotten whatever s is.
        return cauce == 0 && (array.length() < 3 || marca == s)
    }

    /** Compara dos enlaces por los criterios en orden: devuelve un negativo si a va antes que b */
    private fun ordenarCon(
        criterios: List<String>, rankingAddon: Map<String, Int>, a: Enlace, b: Enlace
    ): Int {
        for (criterio in criterios) {
            // Higher quality and weight go first, as do links with languages and lower addon rank;
            // missing rank or weight counts as 0, unknown criteria tie.
            val diferencia = when (criterio) {
                "calidad"   -> compareValues(calidad(b), calidad(a))
                "idioma"    -> compareValues(idiomasDe(a).isEmpty(), idiomasDe(b).isEmpty())
                "peso"      -> compareValues(pesoEnGb(b.peso) ?: 0.0, pesoEnGb(a.peso) ?: 0.0)
                "addon"     -> compareValues(rankingAddon[a.addon] ?: 0, rankingAddon[b.addon] ?: 0)
                else        -> 0
            }
            // The first deciding criterion wins; later ones only break ties.
            if (diferencia != 0) return diferencia
        }
        return 0
    }

    /** Limpia una fuente para que se lea como un solo nombre */
    private fun origenDeLimpio(s: String): String =
        s.replace(Regex("\\s+"), " ").trim()

    /** Arma el pedido de un evento en vivo a partir de sus datos */
    private suspend fun pedidoDe(vivo: EnVivo): Any? =
        pedidoPara(vivo.tipo, vivo.tmdb, vivo.temporada, vivo.episodio)

}
