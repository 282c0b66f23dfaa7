/*
 * Binds a text, two numbers and a composable content into a (Composer, Int) callback; kind 0 uses
 * lambdaTexto0, and any other kind uses lambdaTexto1.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class BuscarBibliotecaTexto(private val texto: String, private val numero1: Int, private val content: @Composable () -> Unit, private val numero2: Int, private val kind: Int) : (Composer?, Int) -> Any? {
    override fun invoke(composer: Composer?, intValue: Int) = when (kind) {
        // The helpers receive the arguments in constructor order, with the Composer and the Int
        // last.
        0 -> lambdaTexto0(texto, numero1, content, numero2, composer, intValue)
        else -> lambdaTexto1(texto, numero1, content, numero2, composer, intValue)
    }
}
