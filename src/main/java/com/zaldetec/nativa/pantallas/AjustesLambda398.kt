/*
 * Holds two string states and feeds one argument to one of five effect handlers. classId decides
 * both the handler and the runtime type that p1 must have.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class AjustesLambda398(
    private val classId: Int,
    private val state: MutableState<String>,
    private val otherState: MutableState<String>
) : Function1<Any, Any> {
    override operator fun invoke(p1: Any): Any {
        // classId 0 and 3 need a String, 1 and 2 a DisposableEffectScope, and any other value a
        // Boolean; a mismatched p1 throws ClassCastException. The handler's result is returned
        // unchanged.
        return when (classId) {
            0 -> ajustesTextEffectA(state, otherState, p1 as String)
            
            1 -> ajustesScopeEffectA(state, otherState, p1 as DisposableEffectScope)
            
            2 -> ajustesScopeEffectB(state, otherState, p1 as DisposableEffectScope)
            
            3 -> ajustesTextEffectB(state, otherState, p1 as String)
            
            
            else -> ajustesBoolEffect(state, otherState, p1 as Boolean)
            
        }
    }
}
