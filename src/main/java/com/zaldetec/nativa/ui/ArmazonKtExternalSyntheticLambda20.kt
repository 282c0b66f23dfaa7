/*
 * Replays a label call with the captured String, Float, two Booleans and content slot plus the
 * stored changed and defaults masks, appending the Composer and bits given at invoke time. classId
 * 0 picks the primary target, and any other value, not only 1, picks the secondary.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer

// Lambda de recomposición compartida; classId elige el cuerpo a ejecutar.
class ArmazonKtExternalSyntheticLambda20(
    val text: String,
    val fraction: Float,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val content: Function2<*, *, *>,
    val changed: Int,
    val defaults: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        val changedFlags = p2 as Int
        return when (classId) {
            0 -> armazonPrimaryLabelRestartScope(text, fraction, firstFlag, secondFlag, content, changed, defaults, composer, changedFlags)
            else -> armazonSecondaryLabelRestartScope(text, fraction, firstFlag, secondFlag, content, changed, defaults, composer, changedFlags)
        }
    }
}
