/*
 * Wraps a Boolean and one target object as a three-argument composable content lambda. invoke
 * hands flag, the target, the received first argument, the Composer and the Int to one of two
 * bodies.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.addons.AddonPuesto

// One class holds two captured lambdas; classId selects which body runs.
class AjustesLambda252 : (Any?, Any?, Any?) -> Any? {
    val classId: Int
    /**
     * Must be an AddonPuesto when classId is 0 and a MutableState otherwise, or the cast in invoke
     * throws ClassCastException.
     */
    val target: Any?
    val flag: Boolean

    constructor(classId: Int, target: Any?, flag: Boolean) {
        this.classId = classId
        this.target = target
        this.flag = flag
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (classId) {
            // Body 0 expects a Modifier as its first argument, while the other body expects a
            // RowScope, so each instance fits only the slot that supplies the matching type.
            0 -> AjustesKt.r8Lambda_Ol_zRGxxZT2DesdLUhRZvo28hNE(
                flag,
                target as AddonPuesto,
                p1 as Modifier,
                p2 as Composer,
                p3 as Int
            )
            else -> SeccionesKt.r8Lambda_Esg2zWxHahJdUew1msiDmdzkBH4(
                flag,
                target as MutableState<*>,
                p1 as RowScope,
                p2 as Composer,
                p3 as Int
            )
        }
}
