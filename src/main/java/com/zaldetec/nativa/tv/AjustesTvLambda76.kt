/*
 * Adapts a captured weight, app, marca and four boolean states into a RowScope composable for
 * ajustesBarraAbierta, adding the scope, Composer and change flags on each call.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

/** Fila de Ajustes con la app, una marca y cuatro estados capturados. */
class AjustesTvLambda76(val weight: Float, val tab: MutableState<Boolean>, val back: MutableState<Boolean>, val tercerEstado: MutableState<Boolean>, val cuartoEstado: MutableState<Boolean>, val app: App, val marca: BooleanArray) : Function3<RowScope, Composer, Int, kotlin.Unit> {
  override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // App and marca move ahead of the states, which keep constructor order.
    ajustesBarraAbierta(weight, app, marca, tab, back, tercerEstado, cuartoEstado, scope, composer, changed)
  }
}
