/*
 * Captures an App, a FilaCanal and a flag. Both branches call a PantallaTvKt function with them in
 * the order canal, flag, app.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

/** Shared no-argument lambda; `$r8$classId` selects which body runs. */
class PantallaTvLambda8 private constructor(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: App,
    @JvmField val `f$1`: FilaCanal,
    @JvmField val `f$2`: Boolean,
) : () -> Any? {

    /**
     * Argument order alone picks the body: canal first gives selector 1, and app first gives
     * selector 0.
     */
    constructor(canal: FilaCanal, flag: Boolean, app: App) : this(1, app, canal, flag)

    constructor(app: App, canal: FilaCanal, flag: Boolean) : this(0, app, canal, flag)

    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> return PantallaTvKt.`$r8$lambda$twaXJynI42FKgZEMWXw1n9U9tvc`(`f$1`, `f$2`, `f$0`)
            else -> {
                val flag = `f$2`
                val app = `f$0`
                return PantallaTvKt.`$r8$lambda$SRwFdwr4Ru4f9LejDfnff8KNojY`(`f$1`, flag, app)
            }
        }
    }
}
