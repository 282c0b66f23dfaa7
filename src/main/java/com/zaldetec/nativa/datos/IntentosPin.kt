package com.zaldetec.nativa.datos

/**
 * El candado del PIN: tras `fallosMax` fallos seguidos hay que esperar
 * `esperaMs` antes del siguiente intento. Va sin reloj dentro: la hora se le
 * pasa en cada llamada.
 */
class IntentosPin(
    private val fallosMax: Int = 3,
    private val esperaMs: Long = 30_000,
) {
    private var fallos = 0
    private var hasta = 0L

    /** Se apunta cada intento: un acierto borra la cuenta, el último fallo pone la espera. */
    @Synchronized
    fun apuntar(acierto: Boolean, ahora: Long) {
        if (acierto) {
            fallos = 0
            return
        }
        fallos += 1
        // Reaching fallosMax resets the count, so another full round is allowed after the wait.
        // For example, a third failure at 1000 ms blocks until 31000.
        if (fallos >= fallosMax) {
            fallos = 0
            hasta = ahora + esperaMs
        }
    }

    /** Lo que queda para el siguiente intento, en milisegundos; 0 si se puede ya. */
    @Synchronized
    fun espera(ahora: Long): Long =
        (hasta - ahora).coerceAtLeast(0)
}
