/*
 * Turns a fixed set of layout arguments into a two-argument callable that, given a Composer and an
 * Int, recomposes either a row or a column. The constructor captures all twelve values once.
 * invoke forwards them unchanged, together with its own two arguments, to recomposeFila or
 * recomposeColumna. The untyped alignment and content fields are cast only at call time, so their
 * types must match the branch that classId picks.
 */
package com.zaldetec.nativa.nav

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// classId selects between the vertically and the horizontally aligned content.
internal class NavComposeAlignedContent(
    private val modifier: Modifier,
    private val label: String,
    private val firstFlag: Boolean,
    private val number: Int?,
    private val secondFlag: Boolean,
    private val value: Float,
    private val alignment: Any?,
    private val thirdFlag: Boolean,
    private val content: Any?,
    private val firstInt: Int,
    private val secondInt: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            // classId 0 is the only value that picks the row form, with a vertical alignment and
            // RowScope content. Every other value, negatives included, falls through to the column
            // form with a horizontal alignment and ColumnScope content.
            0 -> recomposeFila(
                modifier,
                label,
                firstFlag,
                number,
                secondFlag,
                value,
                alignment as Alignment.Vertical,
                thirdFlag,
                content as Function3<RowScope, Composer, Int, Unit>,
                firstInt,
                secondInt,
                p1 as Composer,
                p2 as Int
            )
            else -> recomposeColumna(
                modifier,
                label,
                firstFlag,
                number,
                secondFlag,
                value,
                alignment as Alignment.Horizontal,
                thirdFlag,
                content as Function3<ColumnScope, Composer, Int, Unit>,
                firstInt,
                secondInt,
                p1 as Composer,
                p2 as Int
            )
        }
    }
}
