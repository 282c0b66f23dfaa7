/*
 * Supplies the two composable bodies of an account view, data and actions, both receiving the same
 * app, account, four states and composer pair.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

/** Composable content that captures an account and its editing states; [classId] picks which body runs. */
class ContenidoConCuenta(
    private val classId: Int,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val cuenta: Cuenta,
    private val app: App,
) : Function2<Any?, Any?, Any> {

    /**
     * Id 0 draws contenidoCuentaDatos and any other id draws contenidoCuentaAcciones. The states
     * reach both in the order state to state3, with app and cuenta passed ahead of them even
     * though the constructor takes them last.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any {
        val composer = arg1 as Composer
        val changed = arg2 as Int
        return when (classId) {
            0 -> contenidoCuentaDatos(app, cuenta, state, state1, state2, state3, composer, changed)

            else -> contenidoCuentaAcciones(app, cuenta, state, state1, state2, state3, composer, changed)
        }
    }
}
