/*
 * Adapts a one-argument callback for four unrelated screens, covering image loading, direction
 * input and a graphics layer. Each constructor fixes an id and writes its five values into five
 * untyped slots in its own order. invoke reads the slots back by id and casts the single argument
 * to the type that branch expects. If an id and its slot layout disagree, the failure only shows
 * up when invoke runs.
 */
package com.zaldetec.nativa.pantallas

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import coil3.compose.AsyncImagePainter
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import java.util.HashMap
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

// Each constructor fixes the classId and where its values are stored.
class FichaLambda39 : Function1<Any, Any> {
  private val classId: Int
  /**
   * Holds the CoroutineScope for ids 0 and 1, the LongArray for id 2 and the first Perfil for id
   * 3.
   */
  private val first: Any
  /**
   * Holds the Animatable for ids 0 and 3, the FiltrosExplorar for id 1 and the ControlTele for id
   * 2.
   */
  private val second: Any
  private val third: Any
  private val fourth: Any
  private val fifth: Any

  /**
   * The animatable goes to second and the first Perfil to first, matching the else branch of
   * invoke.
   */
  constructor(animatable: Animatable<Float, AnimationVector1D>, perfil: Perfil, otherPerfil: Perfil, map: HashMap<String, Any?>, view: View) {
    this.classId = 3
    this.second = animatable
    this.first = perfil
    this.third = otherPerfil
    this.fourth = map
    this.fifth = view
  }

  constructor(state: MutableState<*>, values: LongArray, otherState: MutableState<*>, tele: ControlTele, app: App) {
    this.classId = 2
    this.fourth = state
    this.first = values
    this.fifth = otherState
    this.second = tele
    this.third = app
  }

  constructor(filtros: FiltrosExplorar, estado: EstadoExplorar, medidas: Medidas, scope: CoroutineScope, state: MutableState<*>) {
    this.classId = 1
    this.second = filtros
    this.third = estado
    this.fifth = medidas
    this.first = scope
    this.fourth = state
  }

  constructor(scope: CoroutineScope, animatable: Animatable<Float, AnimationVector1D>, text: String, state: MutableState<*>, otherState: MutableState<*>) {
    this.classId = 0
    this.first = scope
    this.second = animatable
    this.third = text
    this.fourth = state
    this.fifth = otherState
  }

  override fun invoke(arg: Any) = when (classId) {
    0 -> fichaOnImageSuccess(first as CoroutineScope, second as Animatable<Float, AnimationVector1D>, third as String, fourth as MutableState<*>, fifth as MutableState<*>, arg as AsyncImagePainter.State.Success)
    1 -> explorarOnIndex(second as FiltrosExplorar, third as EstadoExplorar, fifth as Medidas, first as CoroutineScope, fourth as MutableState<*>, arg as Int)
    2 -> mandoTeleOnDir(fourth as MutableState<*>, first as LongArray, fifth as MutableState<*>, second as ControlTele, third as App, arg as Dir)
    else -> perfilesGraphicsLayer(second as Animatable<Float, AnimationVector1D>, first as Perfil, third as Perfil, fourth as HashMap<String, Any?>, fifth as View, arg as GraphicsLayerScope)
  }
}
