package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Etiqueta
import com.zaldetec.nativa.catalogo.Tmdb

/** Busca personas en TMDb y deja como sugerencias las diez primeras. */
internal suspend fun buscarPersonasRegla(q: String, res: MutableState<List<Etiqueta>>) {
    // Only "person" results are kept, and at most the first ten replace the previous suggestions.
    val personas = Tmdb.buscar(q).filter { it.optString("media_type") == "person" }
    res.value = personas.map { Etiqueta(it.optLong("id"), it.optString("name")) }.take(10)
}
