package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

// `tipo` elige cuál de las dos acciones de EnTeleBasica se ejecuta.
class EnTeleBasicaLambda(private val app: App, private val sidx: Int, private val tipo: Int) : () -> Any? {
    /**
     * Any tipo other than 0 runs accionAlterna, not only 1.
     */
    override fun invoke(): Any? = if (tipo == 0) EnTeleBasica.accion(sidx, app) else EnTeleBasica.accionAlterna(sidx, app)
}
