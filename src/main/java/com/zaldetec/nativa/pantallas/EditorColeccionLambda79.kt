/*
 * Binds a collection and the app to one of three no-argument handlers, chosen by kind.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

/** Acciones sin argumentos sobre una colección; [kind] elige cuál. */
internal class EditorColeccionLambda79(
    private val conf: ColeccionConf,
    private val app: App,
    private val kind: Int
) : Function0<Any?> {
    /**
     * Kind defaults to 0, so this constructor always calls alAlternarRecientes.
     */
    constructor(conf: ColeccionConf, app: App) : this(conf, app, 0)

    /**
     * Any kind other than 0 or 1 calls alEditarColeccion.
     */
    override fun invoke(): Any? =
        when (kind) {
            0 -> alAlternarRecientes(conf, app)
            1 -> alBorrarColeccion(conf, app)
            else -> alEditarColeccion(conf, app)
        }
}
