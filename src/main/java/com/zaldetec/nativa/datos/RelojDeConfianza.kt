package com.zaldetec.nativa.datos

// Una referencia 'reloj' corrida por el reloj monótono: no salta si se mueve
// el reloj de pared, y el tiempo observado no retrocede. Puro y determinista:
// el tiempo entra como parámetro.
object RelojDeConfianza {

    /**
     * 60 * 60 * 1000 ms is one hour.
     */
    const val FRESCO = 60 * 60 * 1000L

    /** Margen por debajo del límite con que una observación se tiene por atrasada. */
    const val MARGEN = 15 * 60 * 1000L

    /** Ahora del flujo: base confiable + lo avanzado por el reloj monótono. */
    fun ahora(reloj: Reloj?, instante: Long, arranque: Long): Long {
        if (reloj == null) return 0L
        // After a reboot (a different arranque) or a monotonic instant behind the last use, the
        // elapsed time means nothing, so the base is returned without advancing.
        if (arranque != reloj.arranque || instante < reloj.uso) return reloj.confianza
        return reloj.confianza + (instante - reloj.uso)
    }

    /**
     * Reloj con [tiempo] observado, corrido a [instante]. El tiempo no
     * retrocede: si la corrida ya iba más adelante, gana esa.
     */
    fun alDia(reloj: Reloj?, instante: Long, arranque: Long, tiempo: Long? = null): Reloj {
        // With no observation, 0 never beats the running time.
        val obs = tiempo ?: 0L
        val corrido = ahora(reloj, instante, arranque)
        // The maximum keeps time from going back: a running time of 1000 and an observation of 900
        // give 1000.
        return Reloj(confianza = maxOf(corrido, obs), uso = instante, arranque = arranque)
    }

    /** ¿La observación quedó tan atrás que no conviene aplicarla? */
    fun atrasado(instante: Long, limite: Long): Boolean =
        limite > 0L && instante < (limite - MARGEN)
}
