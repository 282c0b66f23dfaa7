/*
 * Emits one of five chip sets for a collection inside a flow row, passing the row scope, composer
 * and changed flags through unchanged; kinds 0 to 3 pick GenreChips, SortChips, FilterChips and
 * CatalogChips, and any other value picks TagChips.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.catalogo.ColeccionConf

/** Content of a flow row bound to [conf]; [kind] chooses which content is emitted. */
class EditorColeccionFlowRowContent(
    val conf: ColeccionConf,
    val kind: Int,
) : (FlowRowScope, Composer, Int) -> Any? {

    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int): Any? = when (kind) {
        0 -> GenreChips(conf, scope, composer, changed)
        1 -> SortChips(conf, scope, composer, changed)
        2 -> FilterChips(conf, scope, composer, changed)
        3 -> CatalogChips(conf, scope, composer, changed)
        else -> TagChips(conf, scope, composer, changed)
    }
}
