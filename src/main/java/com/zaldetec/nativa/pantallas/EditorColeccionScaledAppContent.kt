/*
 * Binds an app, a collection, one size and two counts so a grid section can be composed later with
 * only a composer and changed flags. Kind 0 selects GridCapacityContent, kind 1
 * GridColumnsContent, and any other value GridRowsContent, and each receives every bound value
 * unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

/** Composable content with one size and two counts; [kind] chooses which content is emitted. */
class EditorColeccionScaledAppContent(
    val app: App,
    val conf: ColeccionConf,
    val size: Float,
    val firstCount: Int,
    val secondCount: Int,
    val kind: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? = when (kind) {
        0 -> GridCapacityContent(app, conf, size, firstCount, secondCount, composer, changed)
        1 -> GridColumnsContent(app, conf, size, firstCount, secondCount, composer, changed)
        else -> GridRowsContent(app, conf, size, firstCount, secondCount, composer, changed)
    }
}
