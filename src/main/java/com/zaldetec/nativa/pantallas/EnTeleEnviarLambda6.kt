/*
 * Wraps four no-argument actions on one cast destination, each given the same destination, app,
 * scope, content, target and return position; $p picks which runs when invoked.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

class EnTeleEnviarLambda6(val `$destino`: EnTeleBasica.TeleCast, val `$app`: App, val `$scope`: CoroutineScope, val `$ver`: QueVer, val `$objetivo`: Enlace, val `$posAlVolverMs`: Double, val `$p`: Int) : Function0<Any?> {
   override fun invoke(): Any? {
      // Selectors 0 to 2 are explicit; any other value, negative included, runs accionCastCuarta.
      return when (`$p`) {
         0 -> accionCastPrimera(`$destino`, `$app`, `$scope`, `$ver`, `$objetivo`, `$posAlVolverMs`)
         1 -> accionCastSegunda(`$destino`, `$app`, `$scope`, `$ver`, `$objetivo`, `$posAlVolverMs`)
         2 -> accionCastTercera(`$destino`, `$app`, `$scope`, `$ver`, `$objetivo`, `$posAlVolverMs`)
         else -> accionCastCuarta(`$destino`, `$app`, `$scope`, `$ver`, `$objetivo`, `$posAlVolverMs`)
      }
   }
}
