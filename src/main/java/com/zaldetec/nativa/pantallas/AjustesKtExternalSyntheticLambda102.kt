/*
 * Captures a MutableState and a MutableIntState and, when called with no arguments, hands both to
 * one of two AjustesKt functions: tag 0 picks the first, any other tag the second.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Callback over two pieces of state; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda102`(state: MutableState<*>, state1: MutableIntState, i: Int) : Function0<Any?> {
    /**
     * Only 0 is distinguished; tags 1, 2 or -1 all reach the same else body.
     */
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: MutableState<*> = state
    @JvmField val `f$1`: MutableIntState = state1

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$642kM_C7M3Ze6SeAS93G_pxCCUM`(`f$0`, `f$1`)
            else -> AjustesKt.`$r8$lambda$NIzK_VpEJNqc0YTecAZqEPJwqno`(`f$0`, `f$1`)
        }
    }
}
