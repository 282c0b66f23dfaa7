/*
 * Stores two untyped slots, two Floats and a last slot, and replays them into one of two
 * recompositions when called with a Composer and an Int. The GrupoUi constructor fixes classId 0
 * and passes both floats and the content lambda to recomposeGrupoUiWithGaps. The text constructor
 * fixes classId 1 for recomposeEditorColeccionItem.
 */
package com.zaldetec.nativa.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.zaldetec.nativa.pantallas.recomposeEditorColeccionItem

// classId selects which content this instance runs.
internal class NavComposeSizedContent private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val firstValue: Float,
    private val secondValue: Float,
    private val last: Any?,
) : Function2<Any?, Any?, Any?> {
    constructor(
        modifier: Modifier,
        grupo: GrupoUi,
        firstValue: Float,
        secondValue: Float,
        content: Function3<Modifier, Composer, Int, Unit>
    ) : this(
        0,
        modifier,
        grupo,
        firstValue,
        secondValue,
        content
    )

    /**
     * state is kept in the second slot and intState in the last one. Branch 1 therefore hands the
     * editor item texto, both floats, the String state and then the Int state, in that order.
     */
    constructor(
        texto: String,
        firstValue: Float,
        secondValue: Float,
        state: MutableState<String>,
        intState: MutableIntState
    ) : this(
        1,
        texto,
        state,
        firstValue,
        secondValue,
        intState
    )

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> recomposeGrupoUiWithGaps(
                first as Modifier,
                second as GrupoUi,
                firstValue,
                secondValue,
                last as Function3<Modifier, Composer, Int, Unit>,
                p1 as Composer,
                p2 as Int
            )
            else -> recomposeEditorColeccionItem(
                first as String,
                firstValue,
                secondValue,
                second as MutableState<String>,
                last as MutableIntState,
                p1 as Composer,
                p2 as Int
            )
        }
    }
}
