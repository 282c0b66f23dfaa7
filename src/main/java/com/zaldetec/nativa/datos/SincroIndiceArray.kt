/*
 * Reads one element of a fixed JSONArray by index, with tipo choosing the reader. 0 uses
 * Sincro.valorEn, 1 uses SincronizarYa2.copiaEn, 2 uses SincronizarYa2.ajusteEn, 3 uses
 * Sincro.claveEn, and any other value uses Sincro.datoEn.
 */
package com.zaldetec.nativa.datos

import org.json.JSONArray

class SincroIndiceArray(private val valores: JSONArray, private val tipo: Int) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? {
        return when (tipo) {
            0 -> Sincro.valorEn(valores, indice)
            1 -> SincronizarYa2.copiaEn(valores, indice)
            2 -> SincronizarYa2.ajusteEn(valores, indice)
            3 -> Sincro.claveEn(valores, indice)
            else -> Sincro.datoEn(valores, indice)
        }
    }
}
