/*
 * Replays a header call with the captured App, String, Boolean and Modifier plus the stored
 * changed and defaults masks, appending the Composer and changed bits received at invoke time.
 * classId 0 picks the primary target, and any other value picks the secondary.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Lambda de recomposición compartida; classId elige el cuerpo a ejecutar.
class ArmazonKtExternalSyntheticLambda36(
    val app: App,
    val text: String,
    val flag: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        val changedFlags = p2 as Int
        return when (classId) {
            0 -> armazonPrimaryHeaderRestartScope(app, text, flag, modifier, changed, defaults, composer, changedFlags)
            else -> armazonSecondaryHeaderRestartScope(app, text, flag, modifier, changed, defaults, composer, changedFlags)
        }
    }
}
