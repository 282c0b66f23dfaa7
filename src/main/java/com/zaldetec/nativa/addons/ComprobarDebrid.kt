package com.zaldetec.nativa.addons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pregunta al [Debrid] si ya tiene el `magnet` del enlace y, si es así,
 * pone el enlace en el [vivo] desde el hilo principal sin probarlo.
 */
class ComprobarDebrid(
    private val enlace: Enlace,
    private val vivo: Enlaces.EnVivo,
) {
    suspend operator fun invoke() {
        // `!!` throws if magnet is null; a null answer from loTiene counts as not held.
        if (Debrid.loTiene(enlace.magnet!!) == true) {
            withContext(Dispatchers.Main) { PonerEnlaceEnHilo(vivo, enlace)() }
        }
    }
}
