/*
 * Wraps one RowScope content lambda as a (RowScope, Composer, Int) callback that chooses among
 * eight row helpers by kind.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Kinds 0 to 6 select lambdaFila0 to lambdaFila6; any other value, including negatives or numbers
 * above 7, falls through to lambdaFila7, so kind 9 runs lambdaFila7.
 */
class BuscarBibliotecaFila(private val content: @Composable RowScope.() -> Unit, private val kind: Int) : (RowScope, Composer?, Int) -> Any? { override fun invoke(scope: RowScope, composer: Composer?, intValue: Int) = when (kind) { 0 -> lambdaFila0(content, scope, composer, intValue); 1 -> lambdaFila1(content, scope, composer, intValue); 2 -> lambdaFila2(content, scope, composer, intValue); 3 -> lambdaFila3(content, scope, composer, intValue); 4 -> lambdaFila4(content, scope, composer, intValue); 5 -> lambdaFila5(content, scope, composer, intValue); 6 -> lambdaFila6(content, scope, composer, intValue); else -> lambdaFila7(content, scope, composer, intValue) } }
