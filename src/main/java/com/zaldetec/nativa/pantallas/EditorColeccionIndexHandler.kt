package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

/** Handler receiving a position in [options]; [kind] chooses which handler runs. */
class EditorColeccionIndexHandler(
    val conf: ColeccionConf,
    val options: List<*>,
    val app: App,
    val kind: Int,
) : (Int) -> Any? {

    /**
     * position indexes into options; kind 0 selects that entry, and every other kind removes it.
     */
    override fun invoke(position: Int): Any? = when (kind) {
        0 -> onOptionSelected(conf, options, app, position)
        else -> onOptionRemoved(conf, options, app, position)
    }
}
