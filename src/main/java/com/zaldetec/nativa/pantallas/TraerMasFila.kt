package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.State

import com.zaldetec.nativa.catalogo.Fuente

import kotlin.math.min

/** Trae hasta `filaMas()` carteles más, sin pasar de `tope`. */
suspend fun traerMasFila(tope: Int, llevan: Int, f: FilaDeInicio, nueva: () -> Fuente,
                         vistosAhora: State<Set<String>>) {
    // With filaMas() 20, tope 50 and llevan 40, only 10 are asked.
    val tirones = min(filaMas(), tope - llevan)
    traer(f, nueva, vistosAhora, tirones)
}
