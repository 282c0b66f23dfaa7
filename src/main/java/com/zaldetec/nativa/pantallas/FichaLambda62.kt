/*
 * Forwards a captured float and a shared MutableState<Float>, plus the caller's RowScope, Composer
 * and Int, to one of two composable calls.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Despacha al contenido de la fila elegido por classId.
class FichaLambda62(f: Float, state: MutableState<Float>, i: Int) : (Any?, Any?, Any?) -> Any? {
    val classId: Int = i
    val value: Float = f
    /**
     * The target receives the very state object given to the constructor, so its writes are seen
     * by every other holder of that object.
     */
    val state: MutableState<Float> = state

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        val i = classId
        val scope = o as RowScope
        val composer = o1 as Composer
        val intValue = o2 as Int
        // The casts above run before this choice; 0 picks fichaBarraValoracion and any other value
        // picks perfilesBarraAvatar.
        return when (i) {
            0 -> fichaBarraValoracion(value, state, scope, composer, intValue)
            else -> perfilesBarraAvatar(value, state, scope, composer, intValue)
        }
    }
}
