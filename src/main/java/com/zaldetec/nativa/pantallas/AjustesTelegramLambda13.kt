/*
 * Bundles four string states, the App and the Capa into one no-argument callable whose result is
 * whatever the chosen accion function returns. Every branch gets the same arguments in the same
 * order, with estado0 placed before app, unlike the constructor order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

class AjustesTelegramLambda13(
    val classId: Int,
    val estado0: MutableState<String>,
    val estado1: MutableState<String>,
    val estado2: MutableState<String>,
    val estado3: MutableState<String>,
    val app: App,
    val capa: Capa
) : () -> Any {
    /**
     * classId 0 to 5 each select their own accion function, and any other value, negative or above
     * 5, falls through to accion6.
     */
    override fun invoke(): Any = when (classId) {
        0 -> accion0(estado0, app, estado1, estado2, estado3, capa)
        1 -> accion1(estado0, app, estado1, estado2, estado3, capa)
        2 -> accion2(estado0, app, estado1, estado2, estado3, capa)
        3 -> accion3(estado0, app, estado1, estado2, estado3, capa)
        4 -> accion4(estado0, app, estado1, estado2, estado3, capa)
        5 -> accion5(estado0, app, estado1, estado2, estado3, capa)
        else -> accion6(estado0, app, estado1, estado2, estado3, capa)
    }
}
