/*
 * Turns two untyped values, a Boolean and two Ints into a two-argument function taking a Composer
 * and an Int, routed to a FichaKt function or to one of two CompartirUiKt functions.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

/**
 * frontierChar and item change type with kind, an App and a Gente for kind 0 and two Strings
 * otherwise; position holds a Boolean and label and text hold Ints, and these three pass through
 * unchanged.
 */
class FichaLambda20(
    private val frontierChar: Any?,
    private val item: Any?,
    private val position: Boolean,
    private val label: Int,
    private val text: Int,
    private val kind: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        val p1 = p1 as Composer
        val p2 = p2 as Int
        // kind 0 goes to FichaKt, while kind 1 and every other value both reach CompartirUiKt and
        // differ only in which function receives the same seven arguments.
        return when (kind) {
            0 ->
                FichaKt.lambdaFichaPersonaPantalla_vuelveALaMismaFilmografia(
                    frontierChar as App,
                    item as Gente,
                    position,
                    label,
                    text,
                    p1,
                    p2,
                )

            1 ->
                CompartirUiKt.lambdaShareLinkDialog_MensajeOpcionalConBordeSuavecito(
                    frontierChar as String,
                    item as String,
                    position,
                    label,
                    text,
                    p1,
                    p2,
                )

            else ->
                CompartirUiKt.lambdaViewSharedPlaylistDialog_MismaImportacionQueElMenu(
                    frontierChar as String,
                    item as String,
                    position,
                    label,
                    text,
                    p1,
                    p2,
                )
        }
    }
}
