package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.GenerosTmdb
import java.util.concurrent.ConcurrentHashMap

/** Ids de géneros de TMDB para una lista de nombres de géneros, con los de
 *  película y serie memoizados. Una instancia por lista distinta */
class GenerosDed private constructor(val nombres: List<String>) {
    @Volatile
    private var dePeli: List<Int>? = null

    @Volatile
    private var deSerie: List<Int>? = null

    /**
     * With no lock, concurrent first calls may each run deFuente, and the last write is kept.
     * Other types are never memoized.
     */
    fun ids(tipo: String): List<Int> = when (tipo) {
        "pelicula" -> dePeli ?: GenerosTmdb.deFuente(tipo, nombres).also { dePeli = it }
        "serie" -> deSerie ?: GenerosTmdb.deFuente(tipo, nombres).also { deSerie = it }
        else -> GenerosTmdb.deFuente(tipo, nombres)
    }

    companion object {
        /**
         * Entries are never removed, so each distinct list keeps its instance for the life of the
         * process.
         */
        private val vistos = ConcurrentHashMap<List<String>, GenerosDed>()

        fun de(nombres: List<String>): GenerosDed =
            // copia: la clave no cambia aunque el llamador mute su lista
            vistos[nombres] ?: nombres.toList().let { copia -> vistos.getOrPut(copia) { GenerosDed(copia) } }
    }
}
