/*
 * Captures a column scope, an App, a Pestana and a Medidas and runs them as composable content,
 * choosing one of two AjustesKt bodies by tag. The two public constructors differ only in
 * parameter order: the one starting with the scope sets tag 0, and the one starting with the
 * Pestana sets tag 1.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

/** Composable content for a tab inside a column; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda107` private constructor(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: ColumnScope,
    @JvmField val `f$1`: App,
    @JvmField val `f$2`: Pestana,
    @JvmField val `f$3`: Medidas,
) : Function2<Any?, Any?, Any?> {

    /**
     * Tag 0; the values are stored in the order given, and branch 0 receives the scope, App,
     * Pestana and Medidas in that order.
     */
    constructor(scope: ColumnScope, app: App, pestana: Pestana, medidas: Medidas) : this(0, scope, app, pestana, medidas)

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                return AjustesKt.`$r8$lambda$DozR1UIlcLjxFbD7HNsZzrNyJA0`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                return AjustesKt.`$r8$lambda$YZp50mdzs4lBwUeovASyszS_cYo`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
        }
    }

    /**
     * Tag 1; the Pestana comes first here but is moved to f$2, so the else branch gets the same
     * argument order as branch 0.
     */
    constructor(pestana: Pestana, scope: ColumnScope, app: App, medidas: Medidas) : this(1, scope, app, pestana, medidas)
}
