/*
 * Adapts a three-argument row-content callback to one of two functions. It passes the three
 * captured MutableState objects unchanged, ahead of the RowScope, Composer and Int it receives,
 * and classId chooses the target.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/** Row content that shares three states; [classId] picks which of the two lambdas runs. */
class AjustesKtExternalSyntheticLambda283(
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val classId: Int
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // Only classId 0 reaches threeStateRowContent; any other value, negative ones included,
        // takes the variant branch. A mismatched argument type makes its cast throw.
        when (classId) {
            0 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return threeStateRowContent(state, state1, state2, scope, composer, intValue)
            }
            else -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return threeStateRowContentVariant(state, state1, state2, scope, composer, intValue)
            }
        }
    }
}
