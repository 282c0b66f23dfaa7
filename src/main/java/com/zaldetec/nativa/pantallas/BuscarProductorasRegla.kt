package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

/** Busca productoras en TMDb y las deja como sugerencias. */
internal suspend fun buscarProductorasRegla(q: String, prods: MutableState<List<Any>>) {
    // Each search overwrites the previous suggestions entirely.
    prods.value = buscarEn("search/company", q)
}
