/*
 * Binds a seguida, its collection, the catalogue configuration and the app into a no-argument
 * callback. Kind 0 adds the seguida and any other kind removes it.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.catalogo.Seguida
import com.zaldetec.nativa.ui.App

/** Acciones sobre una seguida dentro de una colección; [kind] elige cuál. */
internal class EditorColeccionLambda89(
    private val catalogos: ConfCatalogos,
    private val conf: ColeccionConf,
    private val seguida: Seguida,
    private val app: App,
    private val kind: Int
) : Function0<Any?> {
    /**
     * There is no secondary constructor, so every caller must pass kind explicitly.
     */
    override fun invoke(): Any? =
        when (kind) {
            0 -> alAnadirSeguida(catalogos, conf, seguida, app)
            else -> alQuitarSeguida(catalogos, conf, seguida, app)
        }
}
