/*
 * Captures an App, a ConfCatalogos and a Catalogo and forwards to one of two AjustesCatalogosKt
 * methods. Each constructor's parameter order fixes the id. Id 0 treats its arguments as a
 * Composer and an Int. Id 1 treats them as a Boolean and a String.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

class `AjustesCatalogosKt$$ExternalSyntheticLambda30` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$2`: Catalogo?
    @JvmField
    val `f$0`: App?
    @JvmField
    val `f$1`: ConfCatalogos?

    constructor(catalogo: Catalogo?, app: App?, confCatalogos: ConfCatalogos?) {
        // Listing the Catalogo first selects id 1.
        this.`$r8$classId` = 1
        this.`f$2` = catalogo
        this.`f$0` = app
        this.`f$1` = confCatalogos
    }

    constructor(app: App?, confCatalogos: ConfCatalogos?, catalogo: Catalogo?) {
        this.`$r8$classId` = 0
        this.`f$0` = app
        this.`f$1` = confCatalogos
        this.`f$2` = catalogo
    }

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Both branches use the same three fields, but id 1 passes the Catalogo first and id 0
        // passes it last.
        return when (`$r8$classId`) {
            0 -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                AjustesCatalogosKt.`$r8$lambda$8N6gYvkOtzlbLnyU4b1MFzyb9aw`(`f$0`, `f$1`, `f$2`, composer, intValue)
            }
            else -> {
                // A null first argument fails this cast to non-null Boolean.
                val booleanValue = p1 as Boolean
                val text = p2 as String?
                AjustesCatalogosKt.`$r8$lambda$h251VgSlx_rae6GJDZxosIFsfMs`(`f$2`, `f$0`, `f$1`, booleanValue, text)
            }
        }
    }
}
