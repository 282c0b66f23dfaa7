package com.zaldetec.nativa.tv

internal suspend fun abrirCanalDiferido(d: DirectoAbierto, canal: FilaCanal): AbrirCanal? {
    // An out-of-range index or empty list gives null, so the plain channel is opened.
    val emision = d.emisiones.getOrNull(d.emision)?.toLong()
    val vivo = emision?.let { Canales.fila(it) } ?: canal
    // Abre la emisión elegida si existe; si no, el canal.
    return Tv.abrir(vivo)
}
