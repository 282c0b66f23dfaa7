package com.zaldetec.nativa.telegram

/**
 * The catch-all below is intended; callers never see a cleanup failure.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun conectarBorrarPedidos(u: String, cuenta: String, chat: String) {
    try {
        Bots.borrarTodoLoPedido(u, cuenta, chat)
    } catch (e: Exception) {
        // los fallos al limpiar se ignoran
    }
}
