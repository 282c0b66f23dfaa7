/*
 * A no-argument action over the app and four states. kind comes last in the constructor, and 0
 * picks one body while any other value picks the second. Both bodies get the same arguments in the
 * same order.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

/** Action that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda20(
    val app: App,
    val firstState: MutableState<Any?>,
    val secondState: MutableState<Any?>,
    val thirdState: MutableState<Any?>,
    val fourthState: MutableState<Any?>,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> `$r8$lambda$bXIZEchpoaQ8XfVghx5Rnd149VE`(app, firstState, secondState, thirdState, fourthState)
        else -> `$r8$lambda$ZBVpNuNMvPoRsqxCZN_2v3nWi8E`(app, firstState, secondState, thirdState, fourthState)
    }
}
