package com.zaldetec.nativa.addons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clasifica un enlace leído sin probarlo: si `esMalo` lo guarda en los
 * apartados, si `vale` lo pone con PonerEnlaceLeido desde el hilo
 * principal y, si no, lo ignora.
 */
class ClasificarLeido(
    private val vivo: Enlaces.EnVivo,
) {
    suspend operator fun invoke(enlace: Enlace) {
        when {
            // esMalo is checked first, so a link that is both bad and valid goes to apartados.
            Enlaces.esMalo(enlace) -> vivo.apartados[enlace.clave] = enlace
            // Links neither bad nor valid are dropped.
            Enlaces.vale(enlace) -> withContext(Dispatchers.Main) { PonerEnlaceLeido(vivo, enlace)() }
        }
    }
}
