/*
 * Binds a Hallado and the App into a (Composer, Int) callback; kind 0 goes to lambdaComposicion0,
 * and every other kind goes to lambdaComposicion1.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

class BuscarBibliotecaComposicion(private val hallado: Hallado, private val app: App, private val kind: Int) : (Composer?, Int) -> Any? {
    override fun invoke(composer: Composer?, intValue: Int) = when (kind) {
        0 -> lambdaComposicion0(hallado, app, composer, intValue)
        else -> lambdaComposicion1(hallado, app, composer, intValue)
    }
}
