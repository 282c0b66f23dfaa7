package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

/** Busca palabras clave en TMDb y las deja como sugerencias de temas. */
internal suspend fun buscarTemasRegla(q: String, temas: MutableState<List<Any>>) {
    // Each search replaces the whole suggestion list rather than adding to it.
    temas.value = buscarEn("search/keyword", q)
}
