package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Tmdb

/** Trae de TMDb los títulos que aún faltan de las entradas manuales y quitadas. */
internal suspend fun cargarTitulos(col: ColeccionConf) {
    // Only keys whose title is still "…" are fetched, so known titles skip the network call.
    for (k in col.manual + col.quitados) if (tituloDe(k) == "…") {
        try {
            Tmdb.traer(k)?.let {
                // Falls back to "name" when "title" is empty.
                EdCol.titulos[k] = it.optString("title").ifEmpty { it.optString("name") }
            }
        } catch (e: Exception) {
            // Si falla, el título queda pendiente y se sigue con el resto
        }
    }
}
