/*
 * Adapts EnTeleEnviar1.columnaEnviar into the ColumnScope content function that Compose expects.
 * It stores the values captured for the send-to-TV column and forwards them, with the scope,
 * Composer and change flags, on each invocation.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * [EnTeleEnviar1.columnaEnviar]-en edukia, harrapatutako balioekin.
 */
class EnTeleEnviarLambda20(
  private val myIndex: Ref.BooleanRef?,
  private val nuevoMapImg: List<Any?>,
  private val app: App,
  private val aparato: ListaTeles.Aparato,
  private val ver: QueVer?,
  private val enlace: Enlace,
  private val pos: Double,
  private val o: JSONObject?,
  private val alcance: CoroutineScope?,
  private val propiedadesImg: List<Any?>,
  private val alElegir: Ref.ObjectRef<out Function0<Unit>>?,
  private val decor: Double,
  private val puede: ListaTeles.Puede?,
  private val recordar: Function1<Boolean, Unit>?,
  private val vals: SnapshotStateList<Boolean>?,
  private val nuevoImg: MutableState<Any?>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
  public override operator fun invoke(
    columna: ColumnScope,
    composer: Composer?,
    changed: Int,
  ) {
    // The argument order differs from the constructor's. The image state and lists come first, and
    // columna, composer and changed are passed last, as columnaEnviar expects.
    return EnTeleEnviar1.columnaEnviar(nuevoImg, nuevoMapImg,
        propiedadesImg, myIndex, app, aparato, ver, enlace, pos, o, alcance, alElegir,
        decor, puede, recordar, vals, columna, composer, changed)
  }
}
