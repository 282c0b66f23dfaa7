/*
 * Captures a position, a text and a label, and each call with a Composer and an Int forwards them
 * to FichaKt when kind is 0 or to AjustesKt otherwise.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class FichaLambda15(
    private val position: Int,
    private val kind: Int,
    private val text: String,
    private val label: String,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        val p1 = p1 as Composer
        val p2 = p2 as Int
        return when (kind) {
            0 -> FichaKt.lambdaWhatsapp_T_icono(position, text, label, p1, p2)
            else -> AjustesKt.lambdaAccionFantasma_GRIS(position, text, label, p1, p2)
        }
    }
}
