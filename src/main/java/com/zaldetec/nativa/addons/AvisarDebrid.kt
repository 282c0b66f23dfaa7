package com.zaldetec.nativa.addons

/**
 * Avisa al servicio Debrid del enlace de lo que tiene que preparar.
 */
private suspend fun avisarDebrid(x: Enlace) {
    // The link's own debrid value picks the service to notify.
    Debrid.avisarDe(x.debrid, x)
}
