/*
 * Builds a no-argument callback that keeps a coroutine scope, three mutable states and a focus
 * requester, and on invoke passes them to one of three ReproductorTvKt functions chosen by the
 * stored selector.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class `ReproductorTvKt$$ExternalSyntheticLambda13` : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$0`: CoroutineScope
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: FocusRequester

    /**
     * The selector is fixed at 2, which no explicit case matches, so this instance always runs the
     * last function.
     */
    constructor(state: MutableState<*>, scope: CoroutineScope, state1: MutableState<*>, state2: MutableState<*>, requester: FocusRequester) {
        `$r8$classId` = 2
        `f$1` = state
        `f$0` = scope
        `f$2` = state1
        `f$3` = state2
        `f$4` = requester
    }

    /**
     * The scope comes first here, but both constructors fill the same fields, so invoke passes f$1
     * before f$0 either way; any selector other than 0 or 1 also runs the last function.
     */
    constructor(scope: CoroutineScope, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, requester: FocusRequester, i: Int) {
        `$r8$classId` = i
        `f$0` = scope
        `f$1` = state
        `f$2` = state1
        `f$3` = state2
        `f$4` = requester
    }

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$_oVvmtsHUOaYRXNMuuyzoE5_e8U`(`f$1`, `f$0`, `f$2`, `f$3`, `f$4`)
            1 -> ReproductorTvKt.`$r8$lambda$83TesoQ_sZIqaO_dsY442iykLFg`(`f$1`, `f$0`, `f$2`, `f$3`, `f$4`)
            else -> ReproductorTvKt.`$r8$lambda$XvSVDphHuO2jgq7lAdIBIvFSxns`(`f$1`, `f$0`, `f$2`, `f$3`, `f$4`)
        }
    }
}
