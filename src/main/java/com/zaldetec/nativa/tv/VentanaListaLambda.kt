/*
 * Captures a list, text, index, window, app and integer state. On invoke, it passes them unchanged
 * to the primary action when tipo is 0 and to the secondary action otherwise.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.ui.App

/** Lambda compartida: [tipo] elige la acción sobre la ventana de lista. */
class VentanaListaLambda(
    val lista: MiLista,
    val texto: String,
    val indice: Int,
    val ventana: VentanaLista,
    val app: App,
    val estado: MutableIntState,
    val tipo: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (tipo) {
            0 -> accionPrincipalVentanaLista(lista, texto, indice, ventana, app, estado)
            else -> accionSecundariaVentanaLista(lista, texto, indice, ventana, app, estado)
        }
    }
}
