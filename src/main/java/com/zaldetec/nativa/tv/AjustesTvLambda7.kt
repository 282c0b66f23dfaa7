/*
 * Adapts a captured weight, app and four states into a RowScope composable for ajustesBarra,
 * adding the scope, Composer and change flags on each call.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

/** Fila de Ajustes con la app y cuatro estados capturados. */
class AjustesTvLambda7(val weight: Float, val back: MutableState<Int>, val tab: MutableState<Int>, val tercerEstado: MutableState<Boolean>, val cuartoEstado: MutableState<Boolean>, val app: App) : Function3<RowScope, Composer, Int, kotlin.Unit> {
  override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // App moves to second place; the states keep constructor order, back before tab.
    ajustesBarra(weight, app, back, tab, tercerEstado, cuartoEstado, scope, composer, changed)
  }
}
