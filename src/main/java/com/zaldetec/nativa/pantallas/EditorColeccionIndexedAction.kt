package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

/** Deferred action on an entry at [index]; [kind] chooses which handler runs. */
class EditorColeccionIndexedAction(
    val index: Int,
    val conf: ColeccionConf,
    val app: App,
    val text: String,
    val kind: Int,
) : () -> Any? {

    /**
     * Only kind 0 selects the entry; every other kind, negative values included, runs
     * onEntryRemoved.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> onEntrySelected(index, conf, app, text)
        else -> onEntryRemoved(index, conf, app, text)
    }
}
