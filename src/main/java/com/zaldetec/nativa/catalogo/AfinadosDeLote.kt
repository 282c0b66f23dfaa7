package com.zaldetec.nativa.catalogo

import org.json.JSONObject

/** Afina el lote contra la pesca y se queda con la primera parte del resultado. */
internal suspend fun afinadosDeLote(
    p: BuscarConIa.Pesca,
    lote: List<JSONObject>,
): List<JSONObject> {
    // afinar returns a pair; only its first part is kept here.
    return BuscarConIa.afinar(p, lote).first
}
