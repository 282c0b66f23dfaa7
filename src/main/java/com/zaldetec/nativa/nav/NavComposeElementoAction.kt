/*
 * Captures a navegador and an elemento so that a call with no arguments runs activarElemento on
 * them.
 */
package com.zaldetec.nativa.nav

internal class NavComposeElementoAction(
    private val navegador: Navegador,
    private val elemento: ElementoUi,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return activarElemento(elemento, navegador)
    }
}
