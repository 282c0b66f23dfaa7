/*
 * Captures a Perfil, a Boolean and an App and acts as a two-argument callback that casts its
 * arguments to Composer and Int. It then calls one of two AjustesKt functions with the captures
 * followed by those two values.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function2

class `AjustesKt$$ExternalSyntheticLambda217` : Function2<Any?, Any?, Any?> {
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
     * Both casts run before the branch is chosen. Id 0 calls the `cXv0...` target and any other id
     * the `0ZI_...` one.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val classId = `$r8$classId`
        val composer = p1 as Composer
        val intValue = p2 as Int
        return when (classId) {
            0 -> AjustesKt.`$r8$lambda$cXv0dsgpDT14kDy2W1HtfCfWu38`(`f$0`, `f$1`, `f$2`, composer, intValue)
            else -> AjustesKt.`$r8$lambda$0ZI_22uIumyZa_wGMpkbc88fENQ`(`f$0`, `f$1`, `f$2`, composer, intValue)
        }
    }
}
