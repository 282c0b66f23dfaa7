package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf

/** Deferred action on [conf]; [kind] chooses which handler runs. */
class EditorColeccionConfAction(
    val conf: ColeccionConf,
    val kind: Int,
) : () -> Any? {

    /**
     * Only kind 0 resets the capacity; every other kind clears the etiquetas.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> resetCapacity(conf)
        else -> clearEtiquetas(conf)
    }
}
