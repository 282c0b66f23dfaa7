/*
 * Wraps one Int into a composable callable. Given a Composer and an Int, it forwards both, with
 * the stored number, to one of six content functions chosen by classId.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.armazonLambda
import com.zaldetec.nativa.ui.piezasLambdaA
import com.zaldetec.nativa.ui.piezasLambdaB
import com.zaldetec.nativa.ui.publicidadLambda
import com.zaldetec.nativa.ui.salvapantallasLambda

// Composable lambda #24
class GuiaTvLambda24 constructor(
    @JvmField val numero: Int,
    @JvmField val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? {
        val composer = p1 as Composer?
        val intValue = p2 as Int
        // Ids 0 to 4 each map to their own function, and any other id, including negatives, calls
        // salvapantallasLambda.
        return when (classId) {
            0 -> guiaTvComponer(numero, composer, intValue)
            1 -> armazonLambda(numero, composer, intValue)
            2 -> piezasLambdaA(numero, composer, intValue)
            3 -> piezasLambdaB(numero, composer, intValue)
            4 -> publicidadLambda(numero, composer, intValue)
            else -> salvapantallasLambda(numero, composer, intValue)
        }
    }
}
