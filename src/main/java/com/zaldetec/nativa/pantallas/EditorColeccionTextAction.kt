package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf

/** Deferred action that applies [text] to [conf]; [kind] chooses which handler runs. */
class EditorColeccionTextAction(
    val conf: ColeccionConf,
    val text: String,
    val kind: Int,
) : () -> Any? {

    /**
     * Kinds 0 to 3 save the name, query, genre and sort; every other kind saves the source.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> saveColeccionName(conf, text)
        1 -> saveColeccionQuery(conf, text)
        2 -> saveColeccionGenre(conf, text)
        3 -> saveColeccionSort(conf, text)
        else -> saveColeccionSource(conf, text)
    }
}
