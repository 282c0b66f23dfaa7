/*
 * Captures one String and, when called with three arguments, passes it to one of eight targets
 * chosen by tag. Tags 0 to 5 treat the arguments as a FlowRowScope, a Composer and an Int and call
 * AjustesKt or AjustesCatalogosKt content. Tag 6 expects a Modifier in place of the scope and
 * calls AjustesTelegramKt. Any other tag reads a String and two Ints and calls a SerieSegun
 * companion function instead.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Three-argument lambda over a text; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda12`(s: String, i: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Tags 0 to 6 are listed; any other value takes the else path, whose argument types differ
     * completely from the composable branches.
     */
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: String = s

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                // Each scoped branch casts in the same order, scope then composer then Int, so a
                // mismatched first argument fails before the others are examined.
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesKt.`$r8$lambda$Jrmv8c64riHfaQ_aDxyIRMtFJZw`(`f$0`, scope, composer, intValue)
            }
            1 -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesCatalogosKt.`$r8$lambda$p6eQrhnCinzHBu5odIsh0h7VvIE`(`f$0`, scope, composer, intValue)
            }
            2 -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesCatalogosKt.`$r8$lambda$e8XPwT_9y7C4w62y0KW4s2K6ufM`(`f$0`, scope, composer, intValue)
            }
            3 -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesKt.`$r8$lambda$sqCZxUKO7TR61y_zNqZzos_o2kE`(`f$0`, scope, composer, intValue)
            }
            4 -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesKt.`$r8$lambda$5wPTf_CiC7KfJDkLWUUh4sznuBQ`(`f$0`, scope, composer, intValue)
            }
            5 -> {
                val scope = o as FlowRowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesKt.`$r8$lambda$gG1cVCo2d_zVped7HBTBxYjTogg`(`f$0`, scope, composer, intValue)
            }
            6 -> {
                // Tag 6 is the one composable branch whose first argument is a Modifier rather
                // than a flow-row scope, so it must be invoked with a Modifier.
                val modifier = o as Modifier
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesTelegramKt.`$r8$lambda$7icU4517PAXEIzBkrckoSBJOKBE`(`f$0`, modifier, composer, intValue)
            }
            else -> {
                // The else branch casts the first argument to a String and the next two to Int. It
                // then passes the two Ints first, the captured text third and the incoming String
                // last.
                val s = o as String
                return SerieSegun.Companion
                        .`$r8$lambda$_6T7_WWiz36HQPmW8sx3UVnlR7E`(o1 as Int, o2 as Int, `f$0`, s)
            }
        }
    }
}
