/*
 * Captures an App, a ConfCatalogos and two Ints and forwards a Composer and an Int to one of two
 * AjustesCatalogosKt methods. Both branches cast the arguments identically and pass the same six
 * values, so the id only changes which method runs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

class `AjustesCatalogosKt$$ExternalSyntheticLambda134`(
    app: App?,
    confCatalogos: ConfCatalogos?,
    value: Int,
    otherValue: Int,
    classId: Int,
) : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: App? = app
    @JvmField
    val `f$1`: ConfCatalogos? = confCatalogos
    /**
     * value and otherValue are stored as f$2 and f$3 and passed in that order. Swapping them at
     * construction swaps them in the call.
     */
    @JvmField
    val `f$2`: Int = value
    @JvmField
    val `f$3`: Int = otherValue

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$4LEw1ZrIqqAyId5gS95ttXasdEQ`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
            else -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$cqYsOQpqBbjDxiq8FbKRIgNxX5g`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
        }
    }
}
