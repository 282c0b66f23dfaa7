/*
 * Wraps a list, index, app, action and title into a composable callable. It forwards them, with
 * the Composer and Int it is given, to guiaTvCuadricula when classId is 0 and to
 * pantallaTvCuadricula otherwise.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

// Composable lambda #6
class GuiaTvLambda6 constructor(
    @JvmField val lista: List<*>,
    @JvmField val indice: Int,
    @JvmField val app: App,
    @JvmField val accion: Function1<*, *>,
    @JvmField val titulo: String,
    @JvmField val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = when (classId) {
        0 -> {
            val composer = p1 as Composer?
            val intValue = p2 as Int
            guiaTvCuadricula(lista, indice, app, accion, titulo, composer, intValue)
        }
        else -> {
            val composer = p1 as Composer?
            val intValue = p2 as Int
            pantallaTvCuadricula(lista, indice, app, accion, titulo, composer, intValue)
        }
    }
}
