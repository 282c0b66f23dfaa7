/*
 * Holds a label, a text and a Double amount for a Composer callback: kind 0 draws through
 * valueLabelContent and any other kind through valueLabelRestart, both with identical arguments.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

public class SeccionesValorLambda(
    private val label: String,
    private val text: String,
    private val amount: Double,
    private val changed: Int,
    private val kind: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int): Unit {
        when (kind) {
            0 -> valueLabelContent(label, text, amount, changed, composer, flags)
            else -> valueLabelRestart(label, text, amount, changed, composer, flags)
        }
    }
}
