/*
 * Wraps a single MutableState and, when invoked with one argument, forwards the state and that
 * argument to one of eight callbacks chosen by $r8$classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

class `FichaKt$$ExternalSyntheticLambda70` : Function1<Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: MutableState<*>?

    constructor(classId: Int, state: MutableState<*>?) {
        `$r8$classId` = classId
        `f$0` = state
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?): Any? {
        // The id also decides how p1 is read. Ids 0 and 1 cast it to a non-null Boolean, 2 and 3
        // to LayoutCoordinates, and 4 and above to String. Callers must pass the matching type,
        // and a null p1 is accepted only by the nullable casts.
        when (`$r8$classId`) {
            0 -> {
                val booleanValue = p1 as Boolean
                return FichaKt.`$r8$lambda$hpS9r4anuEzy8NnZE6z1U9PdVqA`(`f$0`, booleanValue)
            }
            1 -> {
                val booleanValue = p1 as Boolean
                return `ComposableSingletons$AjustesKt`.`$r8$lambda$ZpYfgp_XsgGOBOxqOqlojTVv8M4`(`f$0`, booleanValue)
            }
            2 -> return FichaKt.`$r8$lambda$0eAoUcTJPP8oaJTnVQplJl_Tke8`(`f$0`, p1 as LayoutCoordinates?)
            3 -> return InicioKt.`$r8$lambda$6HUxrsfl29gO1KBiaXgYeYAl2Uk`(`f$0`, p1 as LayoutCoordinates?)
            4 -> return PerfilesKt.`$r8$lambda$349o25CKrp2LcYaC6kM59oEEPIk`(`f$0`, p1 as String?)
            5 -> return PerfilesKt.`$r8$lambda$O_nBnwW6x2hwZuSst8xI8QFUljg`(`f$0`, p1 as String?)
            6 -> return PerfilesKt.`$r8$lambda$jzGkaYRXR0R_wv__FSl4jCVCnNQ`(`f$0`, p1 as String?)
            else -> return PerfilesKt.`$r8$lambda$coKha5e0aW7OkjuGs9NBMlTbbis`(`f$0`, p1 as String?)
        }
    }
}
