/*
 * Wraps the four string states with the App and Capa as a two-argument callable that dispatches to
 * one of three contenido functions by classId and returns that function's result.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

class AjustesTelegramLambda25(
    val classId: Int,
    val estado0: MutableState<String>,
    val estado1: MutableState<String>,
    val estado2: MutableState<String>,
    val estado3: MutableState<String>,
    val app: App,
    val capa: Capa
) : (Any?, Any?) -> Any {
    override fun invoke(p0: Any?, p1: Any?): Any = when (classId) {
        // p0 must be a Composer and p1 an Int, or the cast throws before contenido runs; classId 0
        // and 1 map to their own functions, anything else to contenido2.
        0 -> contenido0(app, capa, estado0, estado1, estado2, estado3, p0 as Composer, p1 as Int)
        1 -> contenido1(app, capa, estado0, estado1, estado2, estado3, p0 as Composer, p1 as Int)
        else -> contenido2(app, capa, estado0, estado1, estado2, estado3, p0 as Composer, p1 as Int)
    }
}
