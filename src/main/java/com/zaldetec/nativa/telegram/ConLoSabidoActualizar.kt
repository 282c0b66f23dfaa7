/*
 * Forwards the user to Bots.actualizarCatalogo, with true as its first argument.
 */
package com.zaldetec.nativa.telegram

internal suspend fun conLoSabidoActualizar(u: String) {
    Bots.actualizarCatalogo(true, u)
}
