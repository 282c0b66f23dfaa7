package com.zaldetec.nativa.reproductor

/** El tiempo de la derecha de los controles: lo que resta o la duración, al pulsar. */
object TiempoDerecha {
    const val CLAVE = "tiempo_derecha"
    const val QUEDA = "queda"   // el menos (predeterminado)
    const val TOTAL = "total"
    const val MENOS = "\u2212"   // el signo menos

    /**
     * Any stored value other than "total", null included, means remaining time.
     */
    fun modo(guardado: Any?): String = if (guardado?.toString() == TOTAL) TOTAL else QUEDA

    /** h:mm:ss si pasa de la hora (o si se fuerza), si no mm:ss. */
    fun reloj(segundos: Double, forzarHoras: Boolean = false): String {
        // Rounding first keeps the fields consistent: 59.6 s becomes "01:00", and negative values
        // clamp to zero.
        val total = java.lang.Math.round(segundos).toInt().coerceAtLeast(0)
        val h = total / 3600
        val m = total % 3600 / 60
        val sss = total % 60
        return if (h > 0 || forzarHoras) "%d:%02d:%02d".format(h, m, sss) else "%02d:%02d".format(m, sss)
    }

    /** Lo que se pinta: el menos sobre lo que queda, o la duración total. */
    fun texto(modo: String, posicion: Double, dur: Double): String {
        if (dur <= 0.0) return "--:--"
        if (modo == TOTAL) return reloj(dur)
        val queda = (dur - posicion).let { if (it < 0.0) 0.0 else it }
        // The format follows the duration: with 3700 s total and 30 s left, this shows "−0:00:30".
        return MENOS + reloj(queda, dur >= 3600)
    }
}
