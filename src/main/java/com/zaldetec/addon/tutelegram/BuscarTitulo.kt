package com.zaldetec.addon.tutelegram

/**
 * Busca un título por su nombre con [buscar] y devuelve lo que encuentre.
 */
internal suspend fun AddonTuTelegram.buscarTitulo(buscar: suspend (String) -> Any?, t: String): Any? {
    // Whatever buscar throws reaches the caller unchanged.
    return buscar(t)
}
