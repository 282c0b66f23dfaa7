/*
 * Wraps a live link and a position as a two-argument function that receives a Composer and an Int
 * and hands all four values to one of two FichaKt functions.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.addons.Enlaces

class FichaLambda13(
    private val vivo: Enlaces.EnVivo,
    private val position: Int,
    private val kind: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        val p1 = p1 as Composer
        val p2 = p2 as Int
        // Only kind 0 picks the first function, and every other value, negatives included, picks
        // the second.
        return when (kind) {
            0 -> FichaKt.lambdaEsSinSoniSinTele_aspa(vivo, position, p1, p2)
            else -> FichaKt.lambdaQuizaAunSinSenal_logo(vivo, position, p1, p2)
        }
    }
}
