/*
 * Captures a String, a ConfCatalogos and an App and forwards calls to one of two
 * AjustesCatalogosKt methods. Each constructor's parameter order fixes the id. The two ids read
 * invoke's arguments differently: id 0 treats them as a Composer and an Int. Id 1 treats them as
 * an Int and a String.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

class `AjustesCatalogosKt$$ExternalSyntheticLambda112` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$1`: ConfCatalogos?
    @JvmField
    val `f$0`: String?
    @JvmField
    val `f$2`: App?

    constructor(confCatalogos: ConfCatalogos?, text: String?, app: App?) {
        // This is the same data as the other constructor, but with ConfCatalogos first, which
        // selects id 1.
        this.`$r8$classId` = 1
        this.`f$1` = confCatalogos
        this.`f$0` = text
        this.`f$2` = app
    }

    constructor(text: String?, confCatalogos: ConfCatalogos?, app: App?) {
        this.`$r8$classId` = 0
        this.`f$0` = text
        this.`f$1` = confCatalogos
        this.`f$2` = app
    }

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$2v7tg0yBQXuLWq0saWIKMSPhmtI`(`f$0`, `f$1`, `f$2`, composer, intValue)
            }
            else -> {
                // In this branch the first argument is the Int and the second is a nullable
                // String, the reverse of branch 0. A null first argument fails the cast.
                val intValue = p1 as Int
                val text = p2 as String?
                AjustesCatalogosKt.`$r8$lambda$0bmSpiV_dCCx1SQmz9Ou3MKpWFE`(`f$1`, `f$0`, `f$2`, intValue, text)
            }
        }
    }
}
