/*
 * Builds a two-argument callback that casts its arguments to Composer and Int and passes them,
 * after the captured App, DirectoAbierto and integer, to a ReproductorTvKt function for selector 0
 * or to an EncimaDelDirectoKt function otherwise.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

/**
 * The third constructor argument is captured data and the fourth is the selector, so these two are
 * easy to swap by mistake.
 */
class `ReproductorTvKt$$ExternalSyntheticLambda3`(app: App, abierto: DirectoAbierto, i: Int, i1: Int) : Function2<Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i1
    @JvmField val `f$0`: App = app
    @JvmField val `f$1`: DirectoAbierto = abierto
    @JvmField val `f$2`: Int = i

    override fun invoke(o: Any?, o1: Any?): Any? {
        val composer = o as Composer
        val intValue = o1 as Int
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$p1aQ2FDOo5T6i3A9Ou1i6B25Svw`(`f$0`, `f$1`, `f$2`, composer, intValue)
            else -> EncimaDelDirectoKt.`$r8$lambda$Uc1_hw4AXiP9ToI2OOhQyJHIOII`(`f$0`, `f$1`, `f$2`, composer, intValue)
        }
    }
}
