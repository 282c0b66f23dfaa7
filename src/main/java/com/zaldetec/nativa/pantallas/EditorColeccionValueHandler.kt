/*
 * Passes one edited value to one of seven handlers on a bound collection. Kind fixes both the
 * handler and the cast: String for 0, Boolean for 3 and 4, and Etiqueta for 1, 2, 5 and any other
 * value. A value of another type fails at the cast.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Etiqueta

/** Handler for a value edited in [conf]; [kind] chooses the handler and the value's type. */
class EditorColeccionValueHandler(
    val conf: ColeccionConf,
    val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> onNameChanged(conf, o as String)
        1 -> onEtiquetaAdded(conf, o as Etiqueta)
        2 -> onEtiquetaRemoved(conf, o as Etiqueta)
        3 -> {
            val enabled = o as Boolean
            onAscendingChanged(conf, enabled)
        }
        4 -> {
            val enabled = o as Boolean
            onVisibleChanged(conf, enabled)
        }
        5 -> onGenreIncluded(conf, o as Etiqueta)
        else -> onGenreExcluded(conf, o as Etiqueta)
    }
}
