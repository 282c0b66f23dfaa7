package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** Cartel y géneros de un [Peli], de su ficha de TMDB. */
object Poster {

    /** Fichas traídas sin caché en disco, por clave. */
    private val enMemoria = ConcurrentHashMap<String, JSONObject>()

    private fun clave(p: Peli) = (if (p.serie) "tv/" else "movie/") + p.tmdb

    private fun ficha(p: Peli): JSONObject? = enMemoria[clave(p)] ?: Tmdb.ficha(clave(p))

    /** Trae la ficha (a la caché de TMDB, o solo a memoria sin [enDisco]) y le pone cartel y fondo. */
    suspend fun adelantar(p: Peli, enDisco: Boolean = true) {
        val f = ficha(p) ?: (if (enDisco) Tmdb.traer(clave(p)) else Tmdb.pedir(clave(p))?.also { enMemoria[clave(p)] = it })
            ?: return
        if (p.cartel.isEmpty()) p.cartel = f.optString("poster_path")
        if (p.fondo.isEmpty()) p.fondo = f.optString("backdrop_path")
    }

    /** Pone los géneros de la ficha si aún no los tiene. */
    fun generos(p: Peli) {
        if (p.generos.isNotEmpty()) return
        val g = ficha(p)?.optJSONArray("genres") ?: return
        p.generos = (0 until g.length()).mapNotNull { g.optJSONObject(it)?.optInt("id") }
    }

    /** Título y ruta del cartel para la tarjeta; null sin cartel. */
    fun card(p: Peli): Pair<String, String>? =
        p.cartel.takeIf { it.isNotEmpty() }?.let { p.titulo.ifEmpty { p.nombre } to it }
}
