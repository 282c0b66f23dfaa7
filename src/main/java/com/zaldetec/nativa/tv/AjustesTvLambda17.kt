/*
 * One class serves six string callbacks and one disposable-effect body, all of them capturing the
 * same single state. Kind alone sets both the body and the expected type of the argument.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Single-argument callback that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda17(
    val kind: Int,
    val state: MutableState<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Kinds 0 to 5 need a String argument. Any other kind needs a DisposableEffectScope, so a
        // text passed there makes the cast throw.
        return when (kind) {
            0 -> `$r8$lambda$haZyBKMr8t8zmQtJH9_8gErBf2M`(state, p1 as String)
            1 -> `$r8$lambda$saFsGZxb7iL_X0meE9GnW4UzJNU`(state, p1 as String)
            2 -> `$r8$lambda$qq17qbBd_imKvyoOTiyWmwFEM3Y`(state, p1 as String)
            3 -> `$r8$lambda$VDVOn_HjFOaxO4q7wwp2cUrxgJE`(state, p1 as String)
            4 -> `$r8$lambda$CvBBpBeoyC4QwpLt8l65uepIkU8`(state, p1 as String)
            5 -> `$r8$lambda$0widUQQlGTkE5l0gALNXAeV7T5k`(state, p1 as String)
            else -> `$r8$lambda$rudk8_h4hj9LhmSjSn3mK32rrKE`(state, p1 as DisposableEffectScope)
        }
    }
}
