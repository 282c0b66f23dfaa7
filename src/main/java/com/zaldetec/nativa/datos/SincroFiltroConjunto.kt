/*
 * A two-string predicate bound to a fixed set. When tipo is 0 it checks through
 * Sincro.mismaCadena. Any other tipo checks through SincronizarYa2.mismaCadena.
 */
package com.zaldetec.nativa.datos

import java.util.HashSet

class SincroFiltroConjunto(private val conjunto: HashSet<String>, private val tipo: Int) : (String, String) -> Boolean {
    override fun invoke(perfil: String, clave: String): Boolean {
        return when (tipo) {
            0 -> Sincro.mismaCadena(conjunto, perfil, clave)
            else -> SincronizarYa2.mismaCadena(conjunto, perfil, clave)
        }
    }
}
