/*
 * Two-argument callable carrying the App, a Float, a text and two Ints, which it passes ahead of
 * the arguments.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class AjustesTelegramLambda6(
    val app: App,
    val decimal: Float,
    val texto: String,
    val entero: Int,
    val entero2: Int,
    val classId: Int
) : (Any?, Any?) -> Any {
    /**
     * Arguments are cast to Composer and Int. classId 0 selects texto0, and any other id selects
     * texto1.
     */
    override fun invoke(p0: Any?, p1: Any?): Any = when (classId) {
        0 -> texto0(app, decimal, texto, entero, entero2, p0 as Composer, p1 as Int)
        else -> texto1(app, decimal, texto, entero, entero2, p0 as Composer, p1 as Int)
    }
}
