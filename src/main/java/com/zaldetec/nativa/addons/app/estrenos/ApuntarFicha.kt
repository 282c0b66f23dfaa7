package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Apunta el id de TMDB en el estreno, le suma la ficha de TMDB si ésta
 * contesta y lo repone bajo su clave.
 */
internal suspend fun apuntarFicha(e: Estreno, tmdb: String) {
    val ficha = e.copy(tmdb = tmdb)
    val t = try {
        Tmdb.traer("${if (e.tipo == "pelicula") "movie" else "tv"}/$tmdb") as? JSONObject
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        null
    }
    // A failed or non-object TMDB reply still stores the copy carrying the new tmdb id.
    Estrenos.reponer(listOf(e.clave to (t?.let { Estrenos.conTmdb(ficha, it) } ?: ficha)))
}
