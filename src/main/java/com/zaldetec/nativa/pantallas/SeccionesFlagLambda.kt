/*
 * Shares one Composer callback class between two argument shapes, and the public constructor used
 * picks the shape.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/**
 * payload holds a Function0 when kind is 0 and a String when kind is 1, and invoke casts it back,
 * so kind and payload type must stay paired.
 */
public class SeccionesFlagLambda private constructor(
    private val kind: Int,
    private val flag: Boolean,
    private val payload: Any,
    private val changed: Int
) : Function2<Composer, Int, Unit> {

    /**
     * changed comes first here but is stored last; this constructor always selects kind 0.
     */
    public constructor(changed: Int, flag: Boolean, onClick: Function0<Unit>) : this(0, flag, onClick, changed)

    public constructor(text: String, flag: Boolean, changed: Int) : this(1, flag, text, changed)

    override fun invoke(composer: Composer, flags: Int): Unit {
        when (kind) {
            0 -> flagContentRestart(flag, payload as Function0<Unit>, changed, composer, flags)
            else -> catalogToggleRestart(changed, flag, payload as String, composer, flags)
        }
    }
}
