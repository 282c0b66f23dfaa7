package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.State

import com.zaldetec.nativa.catalogo.Fuente

/** Fuente nueva de la fila, con relleno. */
suspend fun rellenoCarteles(nueva: () -> Fuente, vistosAhora: State<Set<String>>): Fuente =
    nuevaConRelleno(nueva, vistosAhora)
