/*
 * Packages a weight and either a boolean state or a FiltrosEstrenos into a composable function
 * object that draws one of ten contents chosen by classId. The single value slot is cast in each
 * branch, so the constructor used and the classId must agree.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos

// value is a MutableState for every classId except the last one, where it holds the FiltrosEstrenos.
class AjustesLambda394(
    private val weight: Float,
    private val classId: Int,
    private val value: Any?
) : Function2<Composer, Int, Unit> {
    /**
     * Only reorders arguments into the primary constructor and types the slot as
     * MutableState<Boolean>. Pairing it with a classId outside 0 to 8 would fail the
     * FiltrosEstrenos cast when invoked.
     */
    constructor(weight: Float, state: MutableState<Boolean>, classId: Int) : this(weight, classId, state)

    override operator fun invoke(p1: Composer, p2: Int) {
        // For classId 0 through 8, weight comes first and value is cast to MutableState<Boolean>;
        // in the fallback the filters come first and weight second. Example: classId 4 calls
        // usenetStateContentSecond.
        when (classId) {
            0 -> ajustesStateContent(weight, value as MutableState<Boolean>, p1, p2)
            
            1 -> estrenosStateContentFirst(weight, value as MutableState<Boolean>, p1, p2)
            
            2 -> estrenosStateContentSecond(weight, value as MutableState<Boolean>, p1, p2)
            
            3 -> usenetStateContentFirst(weight, value as MutableState<Boolean>, p1, p2)
            
            4 -> usenetStateContentSecond(weight, value as MutableState<Boolean>, p1, p2)
            
            5 -> usenetStateContentThird(weight, value as MutableState<Boolean>, p1, p2)
            
            6 -> usenetStateContentFourth(weight, value as MutableState<Boolean>, p1, p2)
            
            7 -> usenetStateContentFifth(weight, value as MutableState<Boolean>, p1, p2)
            
            8 -> ajustesSingletonStateContent(weight, value as MutableState<Boolean>, p1, p2)
            
            else -> estrenosFiltrosContent(value as FiltrosEstrenos, weight, p1, p2)
            
        }
    }
}
