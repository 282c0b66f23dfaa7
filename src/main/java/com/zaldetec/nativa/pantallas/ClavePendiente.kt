/*
 * Defers saving edited text: ya calls guardar only when escrito differs from guardado, and olvidar
 * marks it saved without calling guardar.
 */
package com.zaldetec.nativa.pantallas

class ClavePendiente(escrito: String) {
    var escrito = escrito
    var guardado = escrito
    var guardar: (String) -> Unit = {}
    fun olvidar() {
        guardado = escrito
    }

    fun ya() {
        if (escrito != guardado) {
            guardado = escrito
            guardar(escrito)
        }
    }
}
