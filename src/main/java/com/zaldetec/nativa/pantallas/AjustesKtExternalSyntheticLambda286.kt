/*
 * Forwards a Composer and an Int to one of two content functions, each given the captured
 * Navegador first, with classId selecting which.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.nav.Navegador

/** Composable content that captures a [Navegador]; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda286(
    val navegador: Navegador,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            // Only 0 selects navegadorContent; every other id runs navegadorSecondaryContent.
            0 -> navegadorContent(navegador, composer, intValue)
            else -> navegadorSecondaryContent(navegador, composer, intValue)
        }
    }
}
