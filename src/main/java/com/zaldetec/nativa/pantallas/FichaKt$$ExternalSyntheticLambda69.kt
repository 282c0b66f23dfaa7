/*
 * Captures a TrailerFondo, an App and two strings, and on invocation forwards them to one of three
 * bodies in FichaKt or TrailerFondoKt chosen by $r8$classId. Both constructors store the same four
 * values in the same fields. They differ only in whether the id is fixed at 0 or supplied by the
 * caller.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class `FichaKt$$ExternalSyntheticLambda69` : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: String?
    @JvmField
    val `f$1`: TrailerFondo?
    @JvmField
    val `f$2`: App?
    @JvmField
    val `f$3`: String?

    constructor(fondo: TrailerFondo?, app: App?, firstText: String?, secondText: String?) {
        `$r8$classId` = 0
        // The first string goes to f$0 and the fondo to f$1, so field order differs from parameter
        // order.
        `f$0` = firstText
        `f$1` = fondo
        `f$2` = app
        `f$3` = secondText
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> {
                val app = `f$2`
                val text = `f$3`
                // Every branch passes the fondo first, then the app, then f$0 and f$3, so the call
                // order is the same in all three cases despite the differing local names.
                return FichaKt.`$r8$lambda$X_4cYAIYzk5OVV2TW_rAPKkOUuw`(`f$1`, app, `f$0`, text)
            }
            1 -> {
                val firstText = `f$0`
                val secondText = `f$3`
                return FichaKt.`$r8$lambda$XrKE9fWX0uUQ5Qz_gwwjURk29wU`(`f$1`, `f$2`, firstText, secondText)
            }
            else -> {
                val firstText = `f$0`
                val secondText = `f$3`
                return TrailerFondoKt.`$r8$lambda$1XZa8BQHAAvcfplvhotkNBwIvyY`(`f$1`, `f$2`, firstText, secondText)
            }
        }
    }

    constructor(fondo: TrailerFondo?, app: App?, firstText: String?, secondText: String?, classId: Int) {
        `$r8$classId` = classId
        `f$1` = fondo
        `f$2` = app
        `f$0` = firstText
        `f$3` = secondText
    }
}
