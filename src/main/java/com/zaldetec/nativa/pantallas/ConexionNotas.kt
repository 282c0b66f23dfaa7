package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Notas

/** Lo mismo, pero con la clave de Notas. */
internal suspend fun suspendNotasVale(tk: String): Boolean? {
    // Only suspends around Notas.claveVale; the nullable result passes through unchanged.
    return Notas.claveVale(tk)
}
