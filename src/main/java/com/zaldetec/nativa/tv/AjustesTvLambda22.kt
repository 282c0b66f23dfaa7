/*
 * Composable content called with a Composer and an Int. It captures a Float, two states that every
 * branch receives, the app and two untyped extras. Kind 0 calls a local body with two more states.
 * Kind 1 calls a body on AddonTuTelegram with a coroutine scope and a TelegramDeAddon.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.addon.tutelegram.AddonTuTelegram
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

/** Composable content that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda22 private constructor(
    val kind: Int,
    val value: Float,
    val firstState: MutableState<Any?>,
    val secondState: MutableState<Any?>,
    val extraFirst: Any?,
    val app: App,
    val extraSecond: Any?,
) : (Any?, Any?) -> Any? {
    /**
     * Stores the third state in extraFirst and the fourth in extraSecond. The app sits between
     * them in the primary constructor but still goes to the body after extraFirst.
     */
    constructor(
        value: Float,
        firstState: MutableState<Any?>,
        secondState: MutableState<Any?>,
        thirdState: MutableState<Any?>,
        fourthState: MutableState<Any?>,
        app: App,
    ) : this(0, value, firstState, secondState, thirdState, app, fourthState)

    /**
     * Kind 1 keeps the scope in extraFirst and the addon in extraSecond. invoke casts them back in
     * that slot order.
     */
    constructor(
        value: Float,
        scope: CoroutineScope,
        app: App,
        firstState: MutableState<Any?>,
        secondState: MutableState<Any?>,
        addon: TelegramDeAddon,
    ) : this(1, value, firstState, secondState, scope, app, addon)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> `$r8$lambda$M_yA3tlzmNG2ZUTxAZkdMmYkTEM`(value, firstState, secondState, extraFirst as MutableState<Any?>, app, extraSecond as MutableState<Any?>, p1 as Composer, p2 as Int)
        else -> AddonTuTelegram.`$r8$lambda$E3L6lhfgsyXlID8LZFt0Zr__O9o`(value, extraFirst as CoroutineScope, app, firstState, secondState, extraSecond as TelegramDeAddon, p1 as Composer, p2 as Int)
    }
}
