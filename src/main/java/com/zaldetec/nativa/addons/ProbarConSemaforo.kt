package com.zaldetec.nativa.addons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cada prueba pide permiso al semáforo `Enlaces.aLaVez` y lo devuelve
 * al terminar, así se limita cuántas pruebas corren a la vez.
 *
 * Espera el turno, prueba el enlace bajo el permiso y registra el
 * resultado con RegistrarResultado en el hilo principal.
 */
class ProbarConSemaforo(
    private val enlace: Enlace,
    private val vivo: Enlaces.EnVivo,
    private val nombre: String,
) {
    suspend operator fun invoke() {
        // Waiting happens before the try, so a cancelled wait gets no permit and releases none.
        Enlaces.aLaVez.acquire()
        val resultado =
            try {
                Enlaces.probar(enlace)
            } finally {
                Enlaces.aLaVez.release()
            }
        // El registro del resultado se hace en el hilo principal.
        withContext(Dispatchers.Main) { RegistrarResultado(vivo, nombre, resultado, enlace)() }
    }
}
