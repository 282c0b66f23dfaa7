/*
 * Forwards one captured Int and one MutableState to one of four functions, in VerKt or
 * ComposableSingletons$AjustesKt, chosen by the case number. Any number other than 0, 1 or 2
 * reaches the last one.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

class `VerKt$$ExternalSyntheticLambda30`(valor: Int, c: Int, estado: MutableState<*>?) : Function0<Any?> {
    @JvmField val `$r8$classId`: Int = c
    @JvmField val `f$0`: Int = valor
    @JvmField val `f$1`: MutableState<*>? = estado

    override fun invoke(): Any? = when (`$r8$classId`) {
        0 -> VerKt.`$r8$lambda$1_doZj2XNLB_pub7lz_IJL_yJ7Q`(`f$0`, `f$1`)
        1 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$pXOFMqDX8F1LLaT84N9vU9hf2Cg`(`f$0`, `f$1`)
        2 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$SdbWlJQI0rE4DDaZlnHx6HO_PmQ`(`f$0`, `f$1`)
        else -> `ComposableSingletons$AjustesKt`.`$r8$lambda$92ODkJReBAa6KaFZouNa0scRaRM`(`f$0`, `f$1`)
    }
}
