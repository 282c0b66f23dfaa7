package com.zaldetec.nativa.addons

/**
 * Añade el enlace al [vivo] con su `poner`; se ejecuta ya en el hilo
 * principal.
 */
class PonerEnlaceEnHilo(
    private val vivo: Enlaces.EnVivo,
    private val enlace: Enlace,
) {
    suspend operator fun invoke() {
        // Does not switch threads itself; ComprobarDebrid calls it inside Dispatchers.Main.
        vivo.poner(enlace)
    }
}
