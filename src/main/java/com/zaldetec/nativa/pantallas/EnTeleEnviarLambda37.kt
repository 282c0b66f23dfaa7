/*
 * Holds the same twelve values as the Capa adapter but takes only a Composer and changed int, so
 * it fits a plain composable content slot; invoke casts both and forwards to lambdaComposer.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import kotlin.jvm.internal.Ref

class EnTeleEnviarLambda37(val `$app`: App, val `$msgs`: SnapshotStateList<*>, val `$ultimoProblema`: MutableState<*>, val `$puede`: ListaTeles.Puede, val `$onPuede`: Function1<*, *>, val `$animPausaLrc`: Ref.ObjectRef<*>, val `$ver`: QueVer, val `$objetivo`: Enlace, val `$posAlVolverMs`: Double, val `$codPedido`: JSONObject, val `$scope`: CoroutineScope, val `$prefetchBandaAFire`: Double) : Function2<Any?, Any?, Any?> {
   override fun invoke(p1: Any?, p2: Any?): Any? {
      val composer = p1 as Composer
      val changed = p2 as Int
      // Arguments follow lambdaComposer's order, $msgs first and $app fifth, not the constructor's
      // order.
      return lambdaComposer(this.`$msgs`, this.`$ultimoProblema`, this.`$puede`, this.`$onPuede`, this.`$app`, this.`$animPausaLrc`, this.`$ver`, this.`$objetivo`, this.`$posAlVolverMs`, this.`$codPedido`, this.`$scope`, this.`$prefetchBandaAFire`, composer, changed)
   }
}
