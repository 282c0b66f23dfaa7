package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Avance
import com.zaldetec.nativa.datos.Progreso

data class QueVer(
    val tipo: String,
    val tmdb: String,
    val titulo: String,
    val temporada: Int? = null,
    val episodio: Int? = null,
    val idiomaOriginal: String? = null,
    val deOtraNumeracion: Pair<String, String>? = null
)
{
    // Clave del progreso. Un episodio sin temporada o número indicados cae al 1x1.
    val clave: String
        get() = when {
            // Files and films ignore season and episode, so each has a single key.
            tipo == "archivo" -> "archivo/$tmdb"
            tipo == "pelicula" -> "movie/$tmdb"
            else -> "tv/$tmdb:${temporada ?: 1}x${episodio ?: 1}"
        }

    // El avance guardado con esta clave. Si no lo hay y la otra numeración
    // parte de esta misma clave, vale el avance guardado con la suya.
    val avance: Avance?
        get() {
            Progreso.de(clave)?.let { return it }
            // Falls back to the other numbering only when its first element equals this key; the
            // second element is the key its progress was saved under.
            val (cosa, clavePropia) = deOtraNumeracion ?: return null
            return if (cosa == clave) Progreso.de(clavePropia) else null
        }

    // Por ejemplo "Titulo · 3x02".
    val rotulo: String
        get() =
            if (temporada != null && episodio != null) "$titulo · ${temporada}x${"%02d".format(episodio)}" else titulo
}
