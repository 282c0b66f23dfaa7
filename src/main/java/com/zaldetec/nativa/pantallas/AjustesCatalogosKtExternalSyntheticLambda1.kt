/*
 * Wraps two captured objects so they can be passed anywhere a three-argument function is expected,
 * and forwards each call to one of three static methods on AjustesCatalogosKt. The constructor
 * stores the ConfCatalogos, the App and an integer id. invoke switches on that id, casts its
 * untyped arguments and passes them on together with both stored objects. Ids 0 and 1 expect a
 * FlowRowScope as the first argument, and any other id expects a Capa, so whoever builds an
 * instance must pair the id with the argument types it will later receive.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

class `AjustesCatalogosKt$$ExternalSyntheticLambda1`(
    confCatalogos: ConfCatalogos?,
    app: App?,
    classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: ConfCatalogos? = confCatalogos
    @JvmField
    val `f$1`: App? = app

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // The first argument is cast per branch because its expected type depends on the id. The
        // Composer and Int casts are the same in every branch.
        return when (`$r8$classId`) {
            0 -> {
                val scope = p1 as FlowRowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                AjustesCatalogosKt.`$r8$lambda$3clwFbju5_YKafD8xJWSU2E4sAE`(`f$0`, `f$1`, scope, composer, intValue)
            }
            1 -> {
                val scope = p1 as FlowRowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                AjustesCatalogosKt.`$r8$lambda$DjoHjkObjoCZ5TbIk8OWocuKHVY`(`f$0`, `f$1`, scope, composer, intValue)
            }
            else -> {
                // Every id other than 0 and 1 lands here, not only 2. An unexpected id therefore
                // still runs this call and only fails if the first argument is not a Capa.
                val capa = p1 as Capa?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                AjustesCatalogosKt.`$r8$lambda$nHDbFlT7JIjW4cFTCXXa9ZZ88cI`(`f$0`, `f$1`, capa, composer, intValue)
            }
        }
    }
}
