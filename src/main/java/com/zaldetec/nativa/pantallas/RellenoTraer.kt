package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.State

import com.zaldetec.nativa.catalogo.Fuente

/** Fuente nueva de la fila, con relleno, antes de traer más carteles. */
suspend fun rellenoTraer(nueva: () -> Fuente, vistosAhora: State<Set<String>>): Fuente =
    nuevaConRelleno(nueva, vistosAhora)
