package com.zaldetec.nativa.catalogo

/**
 * Passes the pending list to subir as is, even when empty.
 */
internal suspend fun alAbrirCatalogos1(pend: List<CompartirRed.PorSubir>) {
    CompartirRed.subir(pend)
}
