package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState

/** [kind] elige a cuál de las funciones se pasa el estado capturado. */
class AjustesTvLambda86(val kind: Int, val back: MutableState<Int>) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    // Any kind outside 0 to 2, including negatives, runs reproductorCerrar.
    when (kind) {
      0 -> return ajustesCerrar(back)
      1 -> return ajustesAbrir(back)
      2 -> return encimaCerrar(back)
      else -> return reproductorCerrar(back)
    }
  }
}
