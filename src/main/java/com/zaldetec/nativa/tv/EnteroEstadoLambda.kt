package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableIntState

/** Lambda compartida: [tipo] elige la pantalla cuyo estado entero se actualiza. */
class EnteroEstadoLambda(
    val estado: MutableIntState,
    val tipo: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        // The cast throws on null or a non-Int argument before either branch runs.
        val valor = p1 as Int
        return when (tipo) {
            0 -> fijarEnteroListas(estado, valor)
            else -> fijarEnteroDirecto(estado, valor)
        }
    }
}
