package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

/** Composable content with two sizes and a count; [kind] chooses which content is emitted. */
class EditorColeccionSizedAppContent(
    val app: App,
    val conf: ColeccionConf,
    val first: Float,
    val second: Float,
    val count: Int,
    val kind: Int,
) : (Composer, Int) -> Any? {

    /**
     * Both rows receive the same arguments; only kind 0 shows capacity, and every other kind shows
     * columns.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = when (kind) {
        0 -> CapacityRow(app, conf, first, second, count, composer, changed)
        else -> ColumnsRow(app, conf, first, second, count, composer, changed)
    }
}
