package com.zaldetec.nativa.catalogo

import kotlin.collections.ArrayDeque

/**
 * Une varias [Fuente] en una sola vista. Intercala las obras según el
 * criterio de orden: cada fuente se lee en páginas de 20 y en cada paso se
 * toma la primera obra de la cola que corresponda.
 */
class Juntas(
    private val fuentes: List<Fuente>,
    private val orden: String,
    private val asc: Boolean,
) : Fuente {
    private val colas = fuentes.map { ArrayDeque<Obra>() }

    override val total: Int get() = fuentes.sumOf { it.total }

    override val hayMas: Boolean get() = colas.any { it.isNotEmpty() } || fuentes.any { it.hayMas }

    override suspend fun mas(cantidad: Int): List<Obra> {
        val salida = mutableListOf<Obra>()
        while (salida.size < cantidad) {
            // Only empty queues are refilled, so every source with works left shows its head for
            // comparison; the result is in order only if each source already is.
            fuentes.forEachIndexed { i, f ->
                if (colas[i].isEmpty() && f.hayMas) colas[i].addAll(f.mas(20))
            }
            val candidatos = colas.indices.filter { colas[it].isNotEmpty() }
            val mejor = if (asc)
                // On ties the earlier source wins.
                candidatos.minWithOrNull { a, b -> comparar(colas[a].first(), colas[b].first(), orden) }
            else
                candidatos.maxWithOrNull { a, b -> comparar(colas[a].first(), colas[b].first(), orden) }
            // Null means every queue and source is exhausted, so fewer than cantidad may be
            // returned.
            if (mejor == null) break
            salida.add(colas[mejor].removeFirst())
        }
        return salida
    }
}
