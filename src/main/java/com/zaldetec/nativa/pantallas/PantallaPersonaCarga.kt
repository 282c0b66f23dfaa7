package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Renovar
import com.zaldetec.nativa.catalogo.Tmdb
import org.json.JSONObject

/** Carga la persona por su id si aún no está y la renueva al abrir su ficha. */
internal suspend fun pantallaPersonaCarga(
    id: String, p: MutableState<JSONObject?>,
    cargado: MutableState<Boolean>
) {
    // Fetches only when nothing is held yet. cargado becomes true even if Tmdb returns null.
    if (p.value == null) {
        p.value = Tmdb.persona(id)
        cargado.value = true
    }
    // Runs on every open, including right after the first fetch. The last lambda writes whatever
    // it receives into p.
    Renovar.alAbrir(
        "person/$id", p.value,
        { pantallaPersonaRecurso(id) }
    ) { p.value = it }
}
