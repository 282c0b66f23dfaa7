package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Avance
import com.zaldetec.nativa.datos.Progreso

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

object SeriesVistas {
    class Indice(val version: Int, val deLaSerie: Map<String, List<Pair<String, Avance>>>)
    @Volatile private var indice: Indice? = null
    /** -> serie -> entradas de progreso que LA nombran (claves "tv/<serie>:..."), guardadas
     *  mientras no cambie la versión del progreso. */
    private fun deLaSerie(): Map<String, List<Pair<String, Avance>>> {
        val act = Progreso
        val v = act.version
        indice?.let { if (it.version == v) return it.deLaSerie }
        val map = HashMap<String, ArrayList<Pair<String, Avance>>>()
        for ((clave, av) in act.todo()) {
            if (!clave.startsWith("tv/")) continue
            val s = clave.indexOf(':')
            // "tv/" takes 3 characters, so a colon at 3 means an empty series id. For "tv/123:..."
            // the colon is at 6 and the series is "123".
            if (s <= 3) continue
            map.getOrPut(clave.substring(3, s)) { ArrayList() }.add(clave to av)
        }
        // The index is replaced whole, and the volatile field lets other threads see it complete.
        return map.also { indice = Indice(v, it) }
    }

    /** Si hay algún capítulo visto de la serie, sin más cálculo. */
    fun algoVisto(tmdbId: String): Boolean {
        val propias = deLaSerie()[tmdbId] ?: return false
        return propias.any { it.second.visto }
    }
    /** Resultados de [de] por serie, válidos mientras no cambien la versión del progreso, la
     *  vuelta, las fichas, la hora ni la lista de series. */
    class Hechas(
        val version: Int, val vuelta: Int, val fichas: Long, val hora: Long,
        val lista: ListaCapitulos,
        val de: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap(),
    )
    @Volatile private var hechas: Hechas? = null

    var vuelta by mutableIntStateOf(0); private set

    /** Si la serie, con algo visto, está vista entera según [serieVistaEntera]; un error cuenta
     *  como no vista. */
    fun de(tmdbId: String): Boolean {
        val propias = deLaSerie()[tmdbId] ?: return false
        // A series with no chapter seen is answered false without any further work.
        if (propias.none { it.second.visto }) return false
        val version = Progreso.version
        val vueltaAhora = vuelta
        val fichas = Tmdb.cambios
        // hora actual: el resultado se rehace cada hora
        val hora = System.currentTimeMillis() / 3600000L
        val lista = listaDeSeries
        // A change in any of the five keys drops every cached result. lista is compared by
        // identity, so a new object with the same content also drops them.
        val actuales = hechas?.takeIf {
            it.version == version && it.vuelta == vueltaAhora && it.fichas == fichas &&
                it.hora == hora && it.lista === lista
        } ?: Hechas(version, vueltaAhora, fichas, hora, lista).also { hechas = it }
        actuales.de[tmdbId]?.let { return it }
        val entera = try {
            serieVistaEntera(tmdbId, propias, hoyIso())
        } catch (e: Exception) {
            false
        }
        actuales.de[tmdbId] = entera
        return entera
    }

    fun otraVez() {
        // Bumping vuelta discards the cached results on the next de call, and as Compose state it
        // also notifies its readers.
        vuelta = vuelta + 1
    }
}
