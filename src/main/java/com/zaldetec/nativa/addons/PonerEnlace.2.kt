package com.zaldetec.nativa.addons

/**
 * Delega en el `poner` del [vivo] para añadir el enlace.
 */
class PonerEnlace(
    private val vivo: Enlaces.EnVivo,
    private val enlace: Enlace,
) {
    suspend operator fun invoke() {
        // Runs on whatever dispatcher the caller uses; no thread switch here.
        vivo.poner(enlace)
    }
}
