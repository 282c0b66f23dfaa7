/*
 * Adapts two composable collection builders to an untyped three-argument callback. The arguments
 * are the layout scope, the Composer and the change flags.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

/** Contenido componible de una colección en fila (kind 0) o en fila fluida (kind 1). */
internal class EditorColeccionLambda9 private constructor(
    private val kind: Int,
    private val app: App,
    private val conf: ColeccionConf
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The order (conf, app) selects kind 1, the FlowRowScope path to etiquetasColeccion.
     */
    constructor(conf: ColeccionConf, app: App) : this(1, app, conf)

    /**
     * The order (app, conf) selects kind 0, the RowScope path to accionesColeccion.
     */
    constructor(app: App, conf: ColeccionConf) : this(0, app, conf)

    /**
     * The casts expect this order and these types, and a mismatch throws at the cast.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (kind) {
            0 -> accionesColeccion(app, conf, p1 as RowScope, p2 as Composer, p3 as Int)
            else -> etiquetasColeccion(conf, app, p1 as FlowRowScope, p2 as Composer, p3 as Int)
        }
}
