package com.zaldetec.nativa.catalogo

/**
 * Only retries pending withdrawals; no list is passed, unlike subir.
 */
internal suspend fun alAbrirCatalogos2() {
    CompartirRed.retirarPendientes()
}
