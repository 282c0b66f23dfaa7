package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Etiqueta

/** Deferred action on [etiqueta] within [conf]; [kind] chooses which handler runs. */
class EditorColeccionEtiquetaAction(
    val conf: ColeccionConf,
    val checked: Boolean,
    val etiqueta: Etiqueta,
    val kind: Int,
) : () -> Any? {

    /**
     * checked passes to both handlers; kind 0 toggles inclusion, and any other kind toggles
     * exclusion.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> toggleIncludedEtiqueta(conf, checked, etiqueta)
        else -> toggleExcludedEtiqueta(conf, checked, etiqueta)
    }
}
