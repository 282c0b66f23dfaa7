package com.zaldetec.nativa.catalogo

/** Las similares a base según el índice libre, con un peso extra por título (0 si no hay). */
suspend fun posSimilares(base: Int, ind: Libre.Indice, extra: Map<Int, Double>) = ParecidasLibres.elegir(
    base, ind.n, { i -> ind.generos[i] }, { i -> if (Libre.idiomaDe(ind, i).isEmpty()) -1 else ind.idioma[i] },
    { i -> ind.fecha[i] }, { i -> ind.rel[i] }, { i -> ind.adulto[i] },
) { i -> extra[i] ?: 0.0 }
