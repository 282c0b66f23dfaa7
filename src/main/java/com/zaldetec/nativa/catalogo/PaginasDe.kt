package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Baja las páginas desde..hasta del discover para cada filtro de la pesca. */
internal suspend fun paginasDe(desde: Int, hasta: Int, p: BuscarConIa.Pesca) =
    coroutineScope {
        (desde..hasta).flatMap { pg ->
            p.filtros.map { (t, f) -> async { Tmdb.descubrirCrudo(t, f, pg) } }
        }.awaitAll()
    }
