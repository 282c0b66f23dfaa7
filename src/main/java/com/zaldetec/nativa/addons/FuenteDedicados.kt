package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra

/**
 * Sirve un catálogo ya ordenado por tandas: cada llamada a [mas] convierte
 * los siguientes títulos en obras.
 */
class FuenteDedicados(private val ordenados: List<TituloDed>) : Fuente {
    private var dadas = 0

    /**
     * Each call continues after the previous batch. n of 0 returns an empty list, and a negative n
     * throws.
     */
    override suspend fun mas(n: Int): List<Obra> {
        val tanda = ordenados.drop(dadas).take(n)
        dadas += tanda.size
        return tanda.map { it.obra() }
    }

    override val hayMas: Boolean get() = dadas < ordenados.size
    override val total: Int get() = ordenados.size
}
