/*
 * Changes one setting on the held Filtros, then hands that same object to tick.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Filtros

// Lambda de AjustesCatalogos.kt; id elige qué filtro se cambia.
class AjustesCatalogosLambda96(
    private val f: Filtros,
    private val tick: (Filtros) -> Unit,
    private val id: Int,
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        // Ids 0 to 2 flip a flag and ignore p; any other id stores p as maxGb, e.g. 8 becomes 8L.
        when (id) {
            0 -> f.preferirDoblados = !f.preferirDoblados
            1 -> f.excluirMenores18 = !f.excluirMenores18
            2 -> f.porDescarga = !f.porDescarga
            else -> f.maxGb = p.toLong()
        }
        tick(f)
    }
}
