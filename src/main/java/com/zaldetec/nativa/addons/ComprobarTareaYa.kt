package com.zaldetec.nativa.addons

/** Comprueba la clave ya y, pase lo que pase, la quita de las que se están mirando. */
suspend fun comprobarTareaYa(clave: String): Boolean = try {
    Servidor.comprobarYa(clave)
} finally {
    // This runs even if comprobarYa throws, so the key never stays in mirando.
    Servidor.mirando.remove(clave)
}
