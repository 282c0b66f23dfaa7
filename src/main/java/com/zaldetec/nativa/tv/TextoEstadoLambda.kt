package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState

/** Lambda compartida: [tipo] elige la pantalla cuyo estado de texto se actualiza. */
class TextoEstadoLambda(
    val texto: String,
    val estado: MutableState<*>,
    val tipo: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The text is fixed at construction, so every invocation writes that same value.
        return when (tipo) {
            0 -> fijarTextoListas(estado, texto)
            else -> fijarTextoDirecto(estado, texto)
        }
    }
}
