/*
 * Puts nine no-argument actions on the catalogue configuration behind one callback. invoke
 * dispatches on kind, and every branch passes the same catalogos and app to a single handler.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

/** Acciones sin argumentos sobre la configuración de catálogos; [kind] elige cuál. */
internal class EditorColeccionLambda77(
    private val app: App,
    private val catalogos: ConfCatalogos,
    private val kind: Int
) : Function0<Any?> {
    /**
     * This constructor fixes kind at 6, so it always calls alAnadirFusionada.
     */
    constructor(catalogos: ConfCatalogos, app: App) : this(app, catalogos, 6)

    /**
     * Kinds 0 to 7 map one to one onto handlers. Any other value, including a negative one, falls
     * through to alCerrarEditor.
     */
    override fun invoke(): Any? =
        when (kind) {
            0 -> alNuevaColeccion(catalogos, app)
            1 -> alRestablecerCatalogos(catalogos, app)
            2 -> alOrdenarCatalogos(catalogos, app)
            3 -> alMostrarCatalogos(catalogos, app)
            4 -> alOcultarCatalogos(catalogos, app)
            5 -> alLimpiarFusionadas(catalogos, app)
            6 -> alAnadirFusionada(catalogos, app)
            7 -> alGuardarColecciones(catalogos, app)
            else -> alCerrarEditor(catalogos, app)
        }
}
