package com.zaldetec.nativa.datos

/** Avisa por alLlegar de las tablas que han cambiado. */
internal suspend fun avisarCambiadas(cambiadas: Set<String>) {
    // Does nothing while alLlegar is null; the set passes through unchanged.
    Sincro.alLlegar?.invoke(cambiadas)
}
