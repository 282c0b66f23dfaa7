/*
 * Turns two scoped composable contents into an untyped three-argument function, casting the
 * incoming scope, Composer and Int before handing them to the helper chosen by kind.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Tipo 0 recibe un ColumnScope; el resto, un FlowRowScope. */
class BuscarBibliotecaColumna(private val contenido: Any, private val contenido2: Any, private val kind: Int) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? = when (kind) {
        // Kind 0 needs a ColumnScope as its first argument; a null or any other type there makes
        // the cast throw at run time.
        0 -> lambdaColumna0(contenido as (@Composable ColumnScope.() -> Unit), contenido2 as (@Composable ColumnScope.() -> Unit), o as ColumnScope, o1 as Composer, o2 as Int)
        else -> lambdaColumna1(contenido as (@Composable FlowRowScope.() -> Unit), contenido2 as (@Composable FlowRowScope.() -> Unit), o as FlowRowScope, o1 as Composer, o2 as Int)
    }
}
