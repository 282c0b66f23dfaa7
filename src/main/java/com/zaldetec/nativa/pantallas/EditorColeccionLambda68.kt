/*
 * Adapts a one-argument callback to two edits on a collection. Kind 0 treats the value as a
 * Boolean for alCambiarRecientes, and any other kind treats it as a String for
 * alRenombrarColeccion.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

/** Reacciona a un cambio de valor de una colección: interruptor (kind 0) o texto (kind 1). */
internal class EditorColeccionLambda68 private constructor(
    private val kind: Int,
    private val conf: ColeccionConf,
    private val catalogos: ConfCatalogos,
    private val app: App
) : Function1<Any?, Any?> {
    /**
     * The parameter order (conf, catalogos, app) selects kind 0, the Boolean switch path.
     */
    constructor(conf: ColeccionConf, catalogos: ConfCatalogos, app: App) : this(0, conf, catalogos, app)

    /**
     * Swapping catalogos and app selects kind 1, the text path, so callers must use the order that
     * matches their value.
     */
    constructor(conf: ColeccionConf, app: App, catalogos: ConfCatalogos) : this(1, conf, catalogos, app)

    override fun invoke(valor: Any?): Any? =
        when (kind) {
            // This throws if the value is null or not a Boolean.
            0 -> alCambiarRecientes(conf, catalogos, app, valor as Boolean)
            else -> alRenombrarColeccion(conf, app, catalogos, valor as String)
        }
}
