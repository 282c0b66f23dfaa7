/*
 * Captures a Boolean, a String, a function and an Int and forwards a Composer and an Int to one of
 * three AjustesCatalogosKt methods. The captured function is stored untyped. Its expected arity
 * depends on the id: two arguments for ids 0 and 1, and none for any other id.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class `AjustesCatalogosKt$$ExternalSyntheticLambda19`(
    flag: Boolean,
    text: String?,
    function: Function<*>?,
    value: Int,
    classId: Int,
) : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Boolean = flag
    @JvmField
    val `f$1`: String? = text
    /**
     * Typed as Function<*> because branches cast it to different function types.
     */
    @JvmField
    val `f$2`: Function<*>? = function
    @JvmField
    val `f$3`: Int = value

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                // Fails with ClassCastException if a function of another arity was captured for id
                // 0 or 1.
                val function = `f$2` as Function2<*, *, *>?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$5YoMwS6g7r8KuUWtNmtxER04RQg`(`f$0`, `f$1`, function, `f$3`, composer, intValue)
            }
            1 -> {
                val function = `f$2` as Function2<*, *, *>?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$MQoEiJAxhqLYdneMbtPFmRyBJhI`(`f$0`, `f$1`, function, `f$3`, composer, intValue)
            }
            else -> {
                // Every id other than 0 and 1 expects a no-argument function here.
                val function = `f$2` as Function0<*>?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$g4hBgRa3IIkLKDTXJ06RWJdOki0`(`f$0`, `f$1`, function, `f$3`, composer, intValue)
            }
        }
    }
}
