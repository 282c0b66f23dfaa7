/*
 * Stores abrirAjustesYaAbierta(abierta) in ultima under its grupoDeClave group, so each group
 * keeps one latest entry.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

private class GuardarUltimaAbierta(
    private val ultima: MutableMap<Int, String>,
    private val abierta: MutableState<String?>
) {
    operator fun invoke() {
        ultima[grupoDeClave(abrirAjustesYaAbierta(abierta))] = abrirAjustesYaAbierta(abierta)
    }
}
