/*
 * Asks Easynews.streams using p's titulos, the given anio, and v's temporada and episodio.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.PedidoDeEnlaces

suspend fun ajustarAnio(p: PedidoDeEnlaces, anio: Int?, v: Enlaces.EnVivo) =
    Easynews.streams(p.titulos, anio, v.temporada, v.episodio)
