/*
 * Adapts a Capa content lambda to Function3 for Compose: it holds twelve values from the enclosing
 * screen and, on invoke, casts the Capa, Composer and changed int and forwards everything to
 * lambdaCapaCompose.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import kotlin.jvm.internal.Ref

class EnTeleEnviarLambda31(val `$app`: App, val `$msgs`: SnapshotStateList<*>, val `$ultimoProblema`: MutableState<*>, val `$puede`: ListaTeles.Puede, val `$onPuede`: Function1<*, *>, val `$animPausaLrc`: Ref.ObjectRef<*>, val `$ver`: QueVer, val `$objetivo`: Enlace, val `$posAlVolverMs`: Double, val `$codPedido`: JSONObject, val `$scope`: CoroutineScope, val `$prefetchBandaAFire`: Double) : Function3<Any?, Any?, Any?, Any?> {
   override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
      val capa = p1 as Capa
      val composer = p2 as Composer
      val changed = p3 as Int
      // The forwarded order differs from the constructor's: $msgs comes first and $app fifth, with
      // the three invoke arguments appended last; a wrong argument type throws ClassCastException.
      return lambdaCapaCompose(this.`$msgs`, this.`$ultimoProblema`, this.`$puede`, this.`$onPuede`, this.`$app`, this.`$animPausaLrc`, this.`$ver`, this.`$objetivo`, this.`$posAlVolverMs`, this.`$codPedido`, this.`$scope`, this.`$prefetchBandaAFire`, capa, composer, changed)
   }
}
