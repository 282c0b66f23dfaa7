/*
 * Shared content lambda for focusable boxes: it takes the box scope and focus flag and hands two
 * untyped captured values to ajustesContenidoMenu, ajustesContenidoPanel or
 * estrenosContenidoTarjeta.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.ui.Medidas

internal class AjustesContenidoEnfocable(
    private val medidas: Medidas,
    private val primero: Any?,
    private val segundo: Any?,
    private val classId: Int,
) : (BoxScope, Boolean, Composer, Int) -> Any? {
    /**
     * primero and segundo are cast per branch: 0 and 1 need a ScrollState and a MutableState, any
     * other value an Estreno and a String; a type that does not match throws ClassCastException.
     */
    override fun invoke(scope: BoxScope, enfocado: Boolean, composer: Composer, changed: Int): Any? = when (classId) {
        0 -> ajustesContenidoMenu(medidas, primero as ScrollState, segundo as MutableState<*>, scope, enfocado, composer, changed)
        1 -> ajustesContenidoPanel(medidas, primero as ScrollState, segundo as MutableState<*>, scope, enfocado, composer, changed)
        else -> estrenosContenidoTarjeta(medidas, primero as Estreno, segundo as String, scope, enfocado, composer, changed)
    }
}
