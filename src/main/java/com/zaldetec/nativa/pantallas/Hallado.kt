package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.Obra
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.math.min

/**
 * El estado de una búsqueda: películas y series en sus tiras, y las
 * personas aparte. Si hay resultado de la IA, puede pedirle más.
 */
internal class Hallado(list: List<JSONObject>, private val ia: BuscarConIa.Resultado? = null) {
    val pelis = Tira()
    val series = Tira()
    /**
     * Only people from the first list are kept; `poner` adds only films and series, so people in
     * later AI results are dropped.
     */
    val personas = list.filter { it.optString("media_type") == "person" }
    /** Una sola ampliación a la vez. */
    private val turno = Mutex()

    init { poner(list) }

    private fun poner(list: List<JSONObject>) {
        for (j in list) when (j.optString("media_type")) {
            "movie" -> pelis.poner(Obra.de(j, "pelicula"))
            "tv" -> series.poner(Obra.de(j, "serie"))
        }
    }

    fun cuenta(tira: Tira) = tira.encontradas
    val total get() = cuenta(pelis) + cuenta(series) + personas.size

    /**
     * Muestra la siguiente tanda, de 15 en 15 y como mucho seis pasos, hasta
     * llegar a `cuantos`. Si ya se ha mostrado todo lo llegado y `conMas`,
     * pide más resultados a la IA mientras los tenga.
     */
    suspend fun llenar(tira: Tira, conMas: Boolean = false) {
        turno.withLock {
            // Marks the strip busy for the whole fill; `finally` clears it even on the early
            // return or a failed fetch.
            tira.llenando = true
            try {
                repeat(6) {
                    // `return@repeat` only skips this step, so once `cuantos` is reached the
                    // remaining steps do nothing.
                    if (tira.listas.size >= tira.cuantos) return@repeat
                    if (tira.mirados < tira.todas.size) {
                        val pronto = tira.todas.subList(
                            tira.mirados, min(tira.mirados + 15, tira.todas.size)
                        ).toList()
                        tira.mirados += pronto.size
                        tira.listas += pronto
                        return@repeat
                    }
                    // Ya se ha mostrado todo lo llegado: ¿puede la IA dar más?
                    if (!conMas || ia == null || !ia.hayMas) return
                    // A fetch uses up one of the six steps; the next step shows what arrived.
                    poner(ia.mas())
                }
            } finally { tira.llenando = false }
        }
    }

    /** ¿Aún se puede avanzar? El catálogo, o la IA si tiene más que ofrecer. */
    fun quedan(tira: Tira): Boolean {
        val hayMateria = tira.listas.size > tira.cuantos || tira.mirados < tira.todas.size
        return hayMateria || (ia != null && ia.hayMas)
    }
}
