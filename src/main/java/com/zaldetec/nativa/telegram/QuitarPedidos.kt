package com.zaldetec.nativa.telegram

/** Borra lo pedido sin hacer caso de los fallos y cierra siempre la cuenta. */
internal suspend fun quitarPedidos(u: String, cuenta: String, chat: String) {
    // Any failure is ignored, and the account is closed either way.
    try { Bots.borrarTodoLoPedido(u, cuenta, chat) }
    catch (e: Exception) { Telegram.cerrar(cuenta); return }
    Telegram.cerrar(cuenta)
}
