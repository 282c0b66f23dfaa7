package com.zaldetec.nativa.addons

// Añade el enlace a los que se muestran en vivo.
internal suspend fun Enlaces.EnVivo.ponerEnlace(e: Enlace) {
    // Calls poner on this EnVivo receiver.
    poner(e)
}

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
