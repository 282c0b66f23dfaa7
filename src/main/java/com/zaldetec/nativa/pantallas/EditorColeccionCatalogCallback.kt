/*
 * Routes a two-argument call to one of four handlers over a fixed collection, catalog set and app,
 * chosen by kind. Kinds 0 and 1 cast the arguments to a Composer and changed flags, kind 2 to a
 * position and text, and any other kind to a flag and text; an argument of the wrong type fails at
 * its cast.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

/**
 * Two-argument callback over a collection and its catalogs; [kind] chooses whether the
 * arguments are composition parameters or a catalog change.
 */
class EditorColeccionCatalogCallback(
    val kind: Int,
    val conf: ColeccionConf,
    val catalogos: ConfCatalogos,
    val app: App,
) : (Any?, Any?) -> Any? {

    constructor(conf: ColeccionConf, catalogos: ConfCatalogos, app: App) : this(0, conf, catalogos, app)

    /**
     * Swapping the first two parameter types selects this overload and kind 2; kinds 1 and 3 can
     * only be built through the primary constructor.
     */
    constructor(catalogos: ConfCatalogos, conf: ColeccionConf, app: App) : this(2, conf, catalogos, app)

    override fun invoke(o: Any?, o1: Any?): Any? = when (kind) {
        0 -> {
            val composer = o as Composer
            val changed = o1 as Int
            CatalogSelectorSection(conf, catalogos, app, composer, changed)
        }
        1 -> {
            val composer = o as Composer
            val changed = o1 as Int
            CatalogSettingsSection(conf, catalogos, app, composer, changed)
        }
        2 -> {
            val position = o as Int
            val value = o1 as String
            onCatalogRenamed(catalogos, conf, app, position, value)
        }
        else -> {
            val enabled = o as Boolean
            val value = o1 as String
            onCatalogToggled(conf, app, catalogos, enabled, value)
        }
    }
}
