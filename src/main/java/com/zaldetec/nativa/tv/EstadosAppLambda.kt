package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

/** Lambda compartida: [tipo] elige la acción a la que se delega. */
class EstadosAppLambda(
    val app: App,
    val funcion: Function1<*, *>,
    val estado: MutableState<*>,
    val otroEstado: MutableState<*>,
    val tipo: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Any tipo other than 0 runs the secondary action with the same four captured values.
        return when (tipo) {
            0 -> accionPrincipalEstados(app, funcion, estado, otroEstado)
            else -> accionSecundariaEstados(app, funcion, estado, otroEstado)
        }
    }
}
