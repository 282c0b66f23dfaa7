package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Composable section with a title and two lists; [kind] chooses which section is emitted. */
class EditorColeccionListsContent(
    val title: String,
    val items: List<*>,
    val selected: List<*>,
    val flags: Int,
    val kind: Int,
) : (Composer, Int) -> Any? {

    /**
     * Every section gets the same arguments; kind 0 emits chips, 1 etiquetas, and any other kind
     * catalogs.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = when (kind) {
        0 -> ChipGroupSection(title, items, selected, flags, composer, changed)
        1 -> EtiquetaGroupSection(title, items, selected, flags, composer, changed)
        else -> CatalogGroupSection(title, items, selected, flags, composer, changed)
    }
}
