package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.catalogo.Tmdb

/** Fuente de capítulos de las series según el proveedor que las sigue: TVDB, addon o TMDb. */
object SeriesDeAhora : ListaCapitulos {
    /** -> temporadas de la serie, cada una como (nº temp, números de episodio, episodios según
     *  TMDb o 0), pasadas por [ReglasSeguir.listaDe]. null si no hay ficha o la lista sale vacía. */
    override fun capitulos(serie: String): Pair<List<Pair<Int, Int>>, Boolean>? {
        val origen = proveedor(serie)
        if (origen == "tvdb" || origen.startsWith("addon:")) {
            // TVDB and addon series read a saved ficha instead of the TMDb one, each under its own
            // key prefix.
            val ficha = Tmdb.guardado(if (origen == "tvdb") "tvdb:$serie" else "deaddon:$serie")
            val spids = ficha?.optJSONArray("temporadas") ?: return null
            val temporadas = (0 until spids.length()).map { spids.getInt(it) }
            // The return inside the lambda leaves capitulos itself, so one season without episode
            // numbers makes the whole result null. The TMDb count is 0 here.
            val extras = temporadas.map { num ->
                Triple(num, numerosDe(serie, num) ?: return null, 0)
            }
            // An empty list is reported as null, the same as having no ficha.
            return ReglasSeguir.listaDe(extras).takeIf { it.first.isNotEmpty() }
        }
        val ficha = Tmdb.ficha("tv/$serie") ?: return null
        val spids = ficha.optJSONArray("seasons") ?: return null
        // Non-object entries are dropped, and optInt turns a missing season number or count into
        // 0.
        val temporadas = (0 until spids.length()).mapNotNull { spids.optJSONObject(it) }
            .map { it.optInt("season_number") to it.optInt("episode_count") }
        // Unlike the TVDB and addon branch, missing episode numbers are allowed here and the TMDb
        // episode count travels alongside.
        val extras = temporadas.map { (num, cuantos) ->
            Triple(num, numerosDe(serie, num), cuantos)
        }
        return ReglasSeguir.listaDe(extras).takeIf { it.first.isNotEmpty() }
    }

    /** (temporada, nº de episodios) según la ficha de TMDb; null si no hay ficha o temporadas. */
    override fun cuantosDeTmdb(serie: String): List<Pair<Int, Int>>? {
        val ficha = Tmdb.ficha("tv/$serie") ?: return null
        val spids = ficha.optJSONArray("seasons") ?: return null
        return (0 until spids.length()).mapNotNull { spids.optJSONObject(it) }
            .map { it.optInt("season_number") to it.optInt("episode_count") }
    }

    /** Proveedor con el que sigue [serie]: el addon si lo tiene, si no TVDB, si no "tmdb".
     *  Si la ficha guardada del addon o de TVDB no trae id, vuelve a "tmdb". */
    override fun proveedor(serie: String): String {
        val addon = Tmdb.addonDe("tv/$serie")
        if (addon != null)
            // isNull is also true when "id" is absent. With no saved ficha at all the addon is
            // kept.
            return if (Tmdb.guardado("deaddon:$serie")?.isNull("id") == true) "tmdb"
            else Proveedores.idCorto(addon)
        if (Tmdb.seriesDeTvdb(serie))
            return if (Tmdb.guardado("tvdb:$serie")?.isNull("id") == true) "tmdb" else "tvdb"
        return "tmdb"
    }

    override fun puestoEn(proveedor: String, serie: String, temporada: Int, capitulo: Int): Int? {
        // Positions come only from TMDb counts, so every other provider gets null.
        if (proveedor != "tmdb") return null
        val cuantos = cuantosDeTmdb(serie) ?: return null
        return ReglasSeguir.puestoPorCuantos(cuantos, temporada, capitulo)
    }

    /** Los números de episodio de una temporada guardada; null si no está guardada. */
    private fun numerosDe(serie: String, temporada: Int): List<Int>? {
        val eps = Tmdb.guardado("tv/$serie/season/$temporada")?.optJSONArray("episodes") ?: return null
        return (0 until eps.length()).mapNotNull { eps.optJSONObject(it)?.optInt("episode_number") }
    }
}
