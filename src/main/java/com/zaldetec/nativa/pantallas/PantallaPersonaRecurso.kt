package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONObject

/** Vuelve a pedir la persona a Tmdb para renovar la ficha abierta. */
internal suspend fun pantallaPersonaRecurso(id: String): JSONObject? {
    // Unlike the first load, this passes true as the second argument.
    return Tmdb.persona(id, true)
}
