package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONObject

/** La colección de TMDB con ese id; `null` si no llega o no trae ninguna parte. */
internal suspend fun sagaPartes(id: Int): JSONObject? {
    val saga = Tmdb.pedir("collection/$id") ?: return null
    // A collection whose "parts" is missing or empty counts as absent, like a failed request.
    return saga.takeIf { saga.optJSONArray("parts")?.length()?.let { it > 0 } == true }
}
