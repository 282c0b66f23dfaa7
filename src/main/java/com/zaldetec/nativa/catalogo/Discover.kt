package com.zaldetec.nativa.catalogo

import java.util.Locale

/** Una pestaña Discover: varios tipos barridos a la vez (películas + series) y fusionados por el rasgo
 *  elegido. TMDB ordena cada tipo por su cuenta, así que la fusión es propia: un k-way merge por
 *  valor, de menos a más si [asc] o de más a menos si no, sobre las cabeceras de las colas pendientes. */
class Discover(
    private val tipos: List<String>, private val parametros: (String) -> Map<String, Any?>?,
    private val orden: String, private val asc: Boolean,
    private val quitar: ((Obra) -> Boolean)? = null
) : Fuente {
    private val paginas = HashMap<String, Int>()   // última página pedida, por tipo
    private val totales = HashMap<String, Int>()   // totalPages por tipo; defecto 1
    private val colas = HashMap<String, ArrayDeque<Obra>>()   // sobrantes ya traídos, por tipo
    private val resultados = HashMap<String, Int>()   // Tmdb.ultimoTotal por tipo
    /**
     * Keys of every work already queued, across pages and types, so a repeated work is given only
     * once.
     */
    private val dadas = HashSet<String>()

    private fun valor(o: Obra): Comparable<*> = when (orden) {
        "titulo" -> o.titulo.lowercase(Locale.ROOT)
        "nota" -> o.nota
        "fecha" -> o.fecha
        "votos" -> o.votos
        else -> o.popularidad
    }

    override val total: Int get() = resultados.values.sum()

    override val fallo get() = super.fallo
    /**
     * A type never fetched counts as pending, because its page defaults to 0 and its total to 1.
     */
    override val hayMas get() = tipos.any { val c = colas[it]; (c != null && c.isNotEmpty()) || (paginas[it] ?: 0) < (totales[it] ?: 1) }

    @Suppress("UNCHECKED_CAST")
    override suspend fun mas(porPedir: Int): List<Obra> {
        val out = mutableListOf<Obra>()
        var rondas = 0
        // The round cap stops the loop when pages keep arriving but every work is filtered out or
        // duplicated.
        while (out.size < porPedir && hayMas && rondas < 20) {
            rondas++
            for (t in tipos) {
                val cola = colas.getOrPut(t) { ArrayDeque() }
                // A type with leftovers is not fetched again until they are used, which keeps its
                // queue in TMDB order.
                if (cola.isNotEmpty()) continue
                if ((paginas[t] ?: 0) >= (totales[t] ?: 1)) continue
                val pp = parametros(t)
                // No parameters marks the type as exhausted, so `hayMas` ignores it.
                if (pp == null) { totales[t] = 0; continue }
                val pedir = (paginas[t] ?: 0) + 1
                val (traidas, total) = Tmdb.descubrir(t, pp, pedir)
                paginas[t] = (paginas[t] ?: 0) + 1
                // An empty page ends the type. Otherwise no page past 500 is ever requested.
                totales[t] = if (traidas.isEmpty()) 0 else total.coerceAtMost(500)
                resultados[t] = Tmdb.ultimoTotal
                for (o in traidas) if ((quitar == null || !quitar.invoke(o)) && dadas.add(o.clave)) cola.add(o)
            }
            while (out.size < porPedir) {
                // Pairs each type with the head of its queue. Empty queues drop out, and `break`
                // ends the merge when none is left.
                val c = tipos.mapNotNull { t -> colas[t]?.firstOrNull()?.let { t to it } }
                // All works share one `orden`, so every value here has the same type and the cast
                // holds.
                val (t, o) = (if (asc) c.minByOrNull { valor(it.second) as Comparable<Any> }
                    else c.maxByOrNull { valor(it.second) as Comparable<Any> }) ?: break
                colas[t]!!.removeFirst()
                out.add(o)
                // En cuanto una cola vacía puede traer más, cerrar y reponer ANTES de sacar más.
                if (tipos.size > 1 && tipos.any { t -> val cc = colas[t]; cc != null && cc.isEmpty() && (paginas[t] ?: 0) < (totales[t] ?: 1) }) break
            }
        }
        return out
    }
}
