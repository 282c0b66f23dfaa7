/*
 * Holds the app, a state and an index for an index-stepping callback and, when invoked, picks the
 * previous or next selection by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

internal class AjustesAccionIndice(
    private val app: App,
    private val estado: MutableState<*>,
    private val indice: MutableIntState,
    private val classId: Int,
) : () -> Any? {
    /**
     * 0 selects the previous item; every other value selects the next.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> ajustesSeleccionarAnterior(app, estado, indice)
        else -> ajustesSeleccionarSiguiente(app, estado, indice)
    }
}
