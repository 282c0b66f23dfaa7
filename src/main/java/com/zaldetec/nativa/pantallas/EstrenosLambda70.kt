/*
 * Forwards a Composer and an Int, after the captured filters, to one of two EstrenosKt helpers.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import kotlin.jvm.functions.Function2

// Backs two composables of Estrenos.kt that take the filters, picked by the class id.
class `EstrenosKt$$ExternalSyntheticLambda70`(
    @JvmField val `f$0`: FiltrosEstrenos?,
    @JvmField val `$r8$classId`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val i = `$r8$classId`
        // The casts run before the class id is checked, so a wrong argument throws in either
        // branch. Id 0 picks the first helper, and any other id picks the second.
        val composer = p1 as Composer?
        val intValue = p2 as Int
        return when (i) {
            0 -> EstrenosKt.`$r8$lambda$atVo9mxPc4oEkWDQuA_SGfOuTuU`(`f$0`, composer, intValue)
            else -> EstrenosKt.`$r8$lambda$hllTze_26lOELJ5OwjLoEJfd8K0`(`f$0`, composer, intValue)
        }
    }
}
