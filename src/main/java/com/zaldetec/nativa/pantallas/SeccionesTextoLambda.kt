/*
 * Packs arguments for one of two text composables into a Composer callback. The first constructor
 * pairs an App with a string and calls appTextRestart, and the second pairs two strings and calls
 * twoTextRestart; both share the two flags and the changed and defaults bits.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

/**
 * first holds an App for kind 0 and a String for kind 1, and the cast in invoke fails if the two
 * get out of step.
 */
public class SeccionesTextoLambda private constructor(
    private val kind: Int,
    private val first: Any,
    private val text: String,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {

    public constructor(app: App, text: String, flagA: Boolean, flagB: Boolean, changed: Int, defaults: Int) : this(0, app, text, flagA, flagB, changed, defaults)

    /**
     * The second string goes into the untyped first slot while text keeps the first argument, so
     * invoke passes them back to twoTextRestart in their original order.
     */
    public constructor(text: String, other: String, flagA: Boolean, flagB: Boolean, changed: Int, defaults: Int) : this(1, other, text, flagA, flagB, changed, defaults)

    override fun invoke(composer: Composer, flags: Int): Unit {
        when (kind) {
            0 -> appTextRestart(first as App, text, flagA, flagB, changed, defaults, composer, flags)
            else -> twoTextRestart(text, first as String, flagA, flagB, changed, defaults, composer, flags)
        }
    }
}
