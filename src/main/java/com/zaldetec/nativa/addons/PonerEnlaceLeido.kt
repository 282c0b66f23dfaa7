package com.zaldetec.nativa.addons

/**
 * Pone en el [vivo] un enlace leído que se da por bueno sin probarlo;
 * se ejecuta ya en el hilo principal.
 */
class PonerEnlaceLeido(
    private val vivo: Enlaces.EnVivo,
    private val enlace: Enlace,
) {
    suspend operator fun invoke() {
        // Does not switch threads itself; ClasificarLeido calls it inside Dispatchers.Main.
        vivo.poner(enlace)
    }
}
