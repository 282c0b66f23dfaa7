/*
 * Row content lambda that forwards the same app, action and three states to one of three button
 * rows, chosen by classId, together with the row scope and Compose parameters.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

internal class AjustesContenidoFila(
    private val app: App,
    private val accion: () -> Any,
    private val estado: MutableState<*>,
    private val estado1: MutableState<*>,
    private val estado2: MutableState<*>,
    private val classId: Int,
) : (RowScope, Composer, Int) -> Any? {
    /**
     * 0 calls ajustesBotonesDialogo, 1 calls perfilesBotonesEditar, and any other value, such as
     * 2, calls perfilesBotonesNuevo; all three get the arguments in the same order.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int): Any? = when (classId) {
        0 -> ajustesBotonesDialogo(app, accion, estado, estado1, estado2, scope, composer, changed)
        1 -> perfilesBotonesEditar(app, accion, estado, estado1, estado2, scope, composer, changed)
        else -> perfilesBotonesNuevo(app, accion, estado, estado1, estado2, scope, composer, changed)
    }
}
