/*
 * Three-argument callable holding the App, Capa, four string states and one Boolean state, passing
 * all of them on to fila0 or fila1 and returning that result.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

class AjustesTelegramLambda28(
    val app: App,
    val capa: Capa,
    val estado0: MutableState<String>,
    val estado1: MutableState<String>,
    val estado2: MutableState<String>,
    val estado3: MutableState<String>,
    val estado4: MutableState<Boolean>,
    val classId: Int
) : (Any?, Any?, Any?) -> Any {
    /**
     * Arguments are cast to RowScope, Composer and Int in that order, and a wrong type throws;
     * only classId 0 reaches fila0, every other id goes to fila1.
     */
    override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any = when (classId) {
        0 -> fila0(app, capa, estado0, estado1, estado2, estado3, estado4, p0 as RowScope, p1 as Composer, p2 as Int)
        else -> fila1(app, capa, estado0, estado1, estado2, estado3, estado4, p0 as RowScope, p1 as Composer, p2 as Int)
    }
}
