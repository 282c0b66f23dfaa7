package com.zaldetec.nativa.addons

/**
 * Block body discards what Debrid.avisarDe returns; caller suspends until done.
 */
suspend fun avisarDebrid(servicio: String, e: Enlace) { Debrid.avisarDe(servicio, e) }
