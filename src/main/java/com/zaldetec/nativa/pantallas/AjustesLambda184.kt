/*
 * Holds two MutableState values. When invoked with a Composer and an int, it forwards them,
 * together with those two arguments, to one function in AjustesKt or one of two in
 * AjustesUsenetKt, chosen by tipo.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class AjustesLambda184(
    // Indica a qué función se delega la llamada
    val tipo: Int,
    val metas: MutableState<*>?,
    val metaIdioma: MutableState<*>?
) : Function2<Composer?, Int, Any?> {
    /**
     * Any tipo other than 0 or 1 reaches the second AjustesUsenetKt function.
     */
    override fun invoke(composer: Composer?, changed: Int): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$mV7t0Yk_dqB9Kb7tXh7SAj7vyMw`(metas, metaIdioma, composer, changed)
            1 -> AjustesUsenetKt.`$r8$lambda$74izaMm3enODKRp2_4xPFmcnAPI`(metas, metaIdioma, composer, changed)
            else -> AjustesUsenetKt.`$r8$lambda$tEH3RWlYYM3OeziCKMs5f15svRs`(metas, metaIdioma, composer, changed)
        }
    }
}
