/*
 * Adds an entry to Local.lista, saves the index and returns the version before incrementing it.
 */
package com.zaldetec.nativa.addons.local

internal class LocalAnadir4(private val guardado: Local.Guardado) {
    suspend operator fun invoke(): Int {
        Local.lista.add(guardado)
        Local.guardarIndice()
        return Local.version++
    }
}
