/*
 * Holds a scale factor, an App and three MutableState values. When invoked with a Composer and an
 * int, it passes them to one of two functions in AjustesKt in the order escala, cuenta, app, modo,
 * planes.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

class AjustesLambda170 : Function2<Composer?, Int, Any?> {
    // Indica a qué función se delega la llamada
    val tipo: Int
    val escala: Float
    val app: App?
    val cuenta: MutableState<*>?
    val modo: MutableState<*>?
    val planes: MutableState<*>?

    constructor(escala: Float, app: App?, cuenta: MutableState<*>?, modo: MutableState<*>?, planes: MutableState<*>?) {
        // The constructor that takes escala first sets tipo 1, and the one that takes app first
        // sets tipo 0. The two differ only in that parameter order.
        tipo = 1
        this.escala = escala
        this.app = app
        this.cuenta = cuenta
        this.modo = modo
        this.planes = planes
    }

    /**
     * Any tipo other than 0 reaches the second function.
     */
    override fun invoke(composer: Composer?, changed: Int): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$0tx_sKqlhHpC9qFAYAlNnZPzChA`(escala, cuenta, app, modo, planes, composer, changed)
            else -> AjustesKt.`$r8$lambda$XaMm9RjgV9SsAmNYbbPH_lcdKOY`(escala, cuenta, app, modo, planes, composer, changed)
        }
    }

    constructor(app: App?, escala: Float, cuenta: MutableState<*>?, modo: MutableState<*>?, planes: MutableState<*>?) {
        tipo = 0
        this.app = app
        this.escala = escala
        this.cuenta = cuenta
        this.modo = modo
        this.planes = planes
    }
}
