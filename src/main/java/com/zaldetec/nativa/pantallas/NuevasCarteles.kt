package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Fuente

import kotlin.math.max

/** Carga inicial de una fila: al menos `filaPrimeros()` carteles, o los que ya había. */
suspend fun nuevasCarteles(fuente: Fuente, habia: Int) = fuente.mas(max(habia, filaPrimeros()))
