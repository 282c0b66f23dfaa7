/*
 * Composes one of two sections with two sizes, aimed either at a collection or at a state holder.
 * The private constructor keeps kind and target type paired. Only the public constructors can
 * build it, kind 0 with a ColeccionConf and kind 1 with a MutableState, so the casts in invoke
 * always match.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.catalogo.ColeccionConf

/** Composable content with two sizes, bound either to a collection or to a state holder. */
class EditorColeccionSizedContent private constructor(
    val kind: Int,
    val target: Any,
    val first: Float,
    val second: Float,
) : (Composer, Int) -> Any? {

    constructor(first: Float, second: Float, state: MutableState<*>) : this(1, state, first, second)

    constructor(conf: ColeccionConf, first: Float, second: Float) : this(0, conf, first, second)

    override fun invoke(composer: Composer, changed: Int): Any? = when (kind) {
        0 -> {
            val conf = target as ColeccionConf
            AscendingSwitchContent(conf, first, second, composer, changed)
        }
        else -> {
            val state = target as MutableState<*>
            SortOptionContent(first, second, state, composer, changed)
        }
    }
}
