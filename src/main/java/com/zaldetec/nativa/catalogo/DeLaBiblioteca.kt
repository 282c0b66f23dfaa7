/*
 * Pages through the saved library items of one type, or of every type for "ambas", converted to
 * `Obra` on first access and counted by `dadas`.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Biblioteca

class DeLaBiblioteca(private val tipo: String) : Fuente {
    /**
     * The lazy list is built once, so later library changes do not show up in this source.
     */
    private val todas: List<Obra> by lazy {
        Biblioteca.guardados
            .filter { tipo == "ambas" || it.tipo == tipo }
            .map { Catalogos.obraDe(it) }
    }
    private var dadas = 0

    override val hayMas: Boolean get() = dadas < todas.size
    override val total: Int get() = todas.size

    override suspend fun mas(cuanto: Int): List<Obra> {
        val pag = todas.drop(dadas).take(cuanto)
        dadas += pag.size
        return pag
    }
}
