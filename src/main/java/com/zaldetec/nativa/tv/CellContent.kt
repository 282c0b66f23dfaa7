/*
 * Wraps one of three list-cell composables as a four-argument function that a list calls with an
 * index, a focus flag, the Composer and change bits. The kind field picks the composable.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zaldetec.nativa.ui.Medidas

/**
 * Kind 0 needs items as a List and subject as Medidas. Kind 1 needs a LongArray with Medidas, and
 * any other kind a LongArray with a MiLista. A mismatch fails with ClassCastException on invoke.
 */
class CellContent(items: Any?, subject: Any?, state: MutableState<*>, kind: Int) : (Any?, Any?, Any?, Any?) -> Any? {
    val kind: Int = kind
    val items: Any? = items
    val subject: Any? = subject
    val state: State<*> = state

    override fun invoke(index: Any?, focused: Any?, composer: Any?, changed: Any?): Any? {
        return when (kind) {
            0 -> AgendaListCell(items as List<*>, subject as Medidas, state, index as Int, focused as Boolean, composer as Composer, changed as Int)
            1 -> AgendaIdsCell(items as LongArray, subject as Medidas, state, index as Int, focused as Boolean, composer as Composer, changed as Int)
            else -> MiListaCell(items as LongArray, subject as MiLista, state as MutableState<*>, index as Int, focused as Boolean, composer as Composer, changed as Int)
        }
    }
}
