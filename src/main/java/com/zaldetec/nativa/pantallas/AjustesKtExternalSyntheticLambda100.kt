/*
 * Holds an App and a String and, when called with a composer and an Int, runs one of four
 * composable bodies with them. The tag picks AjustesKt for 0, AjustesCatalogosKt for 1, and
 * AjustesTelegramKt for 2 and for every other value.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

/** Composable content over the app and a text; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda100`(app: App, s: String, i: Int) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$1`: String = s
    @JvmField val `f$0`: App = app

    /**
     * The two-argument constructor fixes tag 3, which lands in the else branch, the second
     * AjustesTelegramKt body.
     */
    constructor(app: App, s: String) : this(app, s, 3)

    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = `$r8$classId`
        // The casts run before the tag is checked, so a wrong argument type throws for every tag
        // alike.
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> AjustesKt.`$r8$lambda$DThg_zWgzTTaEzPOADTjMD6QRUU`(`f$0`, `f$1`, composer, intValue)
            1 -> AjustesCatalogosKt.`$r8$lambda$0B3c6ydMV_mfdqRtYWzh8FLq3cI`(`f$0`, `f$1`, composer, intValue)
            2 -> AjustesTelegramKt.`$r8$lambda$yaaoCymmYGjGh9D_DCFLyULJRus`(`f$0`, `f$1`, composer, intValue)
            else -> AjustesTelegramKt.`$r8$lambda$ucwCZamLI5nftAdA0uPreEK9SjI`(`f$0`, `f$1`, composer, intValue)
        }
    }
}
