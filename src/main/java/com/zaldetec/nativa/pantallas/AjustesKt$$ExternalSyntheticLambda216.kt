/*
 * Captures a Perfil, a Boolean and an App and acts as a one-argument callback. The incoming value
 * is cast to Boolean and passed, after the three captures, to one of four AjustesKt functions
 * chosen by the id.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function1

class `AjustesKt$$ExternalSyntheticLambda216` : Function1<Any?, Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Perfil
    @JvmField val `f$1`: Boolean
    @JvmField val `f$2`: App

    constructor(perfil: Perfil, flag: Boolean, app: App, classId: Int) {
        `$r8$classId` = classId
        `f$0` = perfil
        `f$1` = flag
        `f$2` = app
    }

    /**
     * A null or non-Boolean argument makes the cast throw before any target runs.
     */
    override fun invoke(p1: Any?): Any? {
        val classId = `$r8$classId`
        val booleanValue = p1 as Boolean
        // Ids 0, 1 and 2 have their own targets. Every other value runs the `6JB4W...` function.
        return when (classId) {
            0 -> AjustesKt.`$r8$lambda$Shy3iNb_K1g_IBmCcz__PUqEiKE`(`f$0`, `f$1`, `f$2`, booleanValue)
            1 -> AjustesKt.`$r8$lambda$7n7rnnp3_87o8sKL0oXXdi0vqAE`(`f$0`, `f$1`, `f$2`, booleanValue)
            2 -> AjustesKt.`$r8$lambda$OXNQxtZVh3ZSbyq0Csq_AjBK_PM`(`f$0`, `f$1`, `f$2`, booleanValue)
            else -> AjustesKt.`$r8$lambda$6JB4WNyqdx_T6dGAixnCJg_0RMc`(`f$0`, `f$1`, `f$2`, booleanValue)
        }
    }
}
