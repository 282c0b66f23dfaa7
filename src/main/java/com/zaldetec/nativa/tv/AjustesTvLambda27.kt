/*
 * Row content with a single body and no kind code. It captures a Float, six states and the app.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

/** Row content that forwards to its lambda body with the captured states. */
class AjustesTvLambda27(
    val value: Float,
    val firstState: MutableState<Any?>,
    val secondState: MutableState<Any?>,
    val thirdState: MutableState<Any?>,
    val fourthState: MutableState<Any?>,
    val fifthState: MutableState<Any?>,
    val sixthState: MutableState<Any?>,
    val app: App,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * The app goes to the body second, right after the value, not in field order. The six states
     * follow in field order, then the RowScope, Composer and Int, each cast from its untyped
     * parameter.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        `$r8$lambda$hbcGbmQ5_UersuBM4qXymTw4hDA`(value, app, firstState, secondState, thirdState, fourthState, fifthState, sixthState, p1 as RowScope, p2 as Composer, p3 as Int)
}
