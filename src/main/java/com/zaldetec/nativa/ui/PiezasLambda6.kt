package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer

/** Contenido composable que solo captura un texto; `variante` elige la función que lo dibuja. */
class PiezasLambda6(private val texto: String, private val variante: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, cambios: Int) {
        // Any variante other than 0 draws piezasTextoVariante.
        when (variante) {
            0 -> piezasTexto(texto, composer, cambios)
            else -> piezasTextoVariante(texto, composer, cambios)
        }
    }
}
