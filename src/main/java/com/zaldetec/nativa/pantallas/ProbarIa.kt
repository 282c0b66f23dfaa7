/*
 * Runs ia.probar() and publishes a message with a matching colour into dice.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.ui.Piel

private class ProbarIa(private val ia: BuscarConIa, private val dice: MutableState<Pair<String?, Color?>>) {
    suspend operator fun invoke() {
        val res: Pair<Boolean, String?> = ia.probar()
        val ok: Boolean = res.first
        val frase: String? = res.second
        // ok decides both parts: frase is quoted in the success sentence with VERDE, or follows
        // "No funciona:" with ROJO; a null frase prints as "null".
        dice.value =
            (if (ok)
                "Funciona: entiende «series de terror donde sale una casa» como «" + frase + "»."
            else
                "No funciona: " + frase) to (if (ok) Piel.VERDE else Piel.ROJO)
    }
}
