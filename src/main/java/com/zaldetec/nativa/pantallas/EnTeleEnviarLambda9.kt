/*
 * Supplies RowScope content for a cast device row: invoke casts the row scope, Composer and
 * changed int and forwards them, with the captured destination and $descargada flag, to
 * lambdaRowCast.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

class EnTeleEnviarLambda9(val `$app`: App, val `$destino`: EnTeleBasica.TeleCast, val `$descargada`: Boolean, val `$scope`: CoroutineScope, val `$ver`: QueVer, val `$objetivo`: Enlace, val `$posAlVolverMs`: Double) : Function3<Any?, Any?, Any?, Any?> {
   override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
      val row = p1 as RowScope
      val composer = p2 as Composer
      val changed = p3 as Int
      // $scope moves ahead of $destino here, so the call order differs from the constructor's.
      return lambdaRowCast(this.`$app`, this.`$scope`, this.`$ver`, this.`$objetivo`, this.`$posAlVolverMs`, this.`$destino`, this.`$descargada`, row, composer, changed)
   }
}
