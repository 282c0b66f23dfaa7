/*
 * Packs one of two account callbacks, picked by classId, into a single no-argument function object
 * that holds the states, the account and the app it needs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

internal class AjustesAccionCuenta(
    private val classId: Int,
    private val estado: MutableState<*>,
    private val estado1: MutableState<*>,
    private val estado2: MutableState<*>,
    private val estado3: MutableState<*>,
    private val cuenta: Cuenta,
    private val app: App,
) : () -> Any? {
    /**
     * Only 0 calls ajustesGuardarCuenta; any other classId, negative included, calls
     * ajustesBorrarCuenta. estado3 is passed last, after cuenta, not beside the other states.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> ajustesGuardarCuenta(app, estado, estado1, estado2, cuenta, estado3)
        else -> ajustesBorrarCuenta(app, estado, estado1, estado2, cuenta, estado3)
    }
}
