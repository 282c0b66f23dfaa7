package com.zaldetec.nativa.addons

/**
 * Avisa al servicio Debrid del enlace de lo que tiene que preparar.
 */
internal suspend fun Enlaces.avisarDeCuenta(x: Enlace) {
    // The link's own debrid value picks the service to notify.
    Debrid.avisarDe(x.debrid, x)
}

/**
 * Block body discards what Debrid.avisarDe returns; caller suspends until done.
 */
suspend fun avisarDebrid(servicio: String, e: Enlace) { Debrid.avisarDe(servicio, e) }
