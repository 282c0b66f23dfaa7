package com.zaldetec.nativa.datos

/** Avisa por alLlegar de todas las tablas a la vez. */
internal suspend fun avisarTablas() {
    // toSet drops any repeated names in TABLAS; skipped without a listener.
    Sincro.alLlegar?.invoke(Sincro.TABLAS.toSet())
}
