/*
 * Wraps one of three composable content functions as a two-argument function object. classId
 * chooses the target, and the stored value and number are passed through with the Composer and Int
 * it receives.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Seguida

class AjustesLambda387(
    private val number: Int,
    private val classId: Int,
    private val value: Any?
) : Function2<Any, Any, Any> {
    /**
     * p1 must be a Composer and p2 an Int, and value must have the type the chosen branch casts
     * to; a mismatch throws ClassCastException.
     */
    override fun invoke(
        p1: Any,
        p2: Any
    ): Any {
        // Any classId other than 0 or 1, including negatives, reaches the Seguida branch, so value
        // must then be a Seguida.
        when (classId) {
            // The List<Obra> cast is unchecked for the element type, so a list of other elements
            // fails only where its elements are used.
            0 -> return ajustesListContent(value as List<Obra>, number, p1 as Composer, p2 as Int)
            
            1 -> return coleccionDentroObraContent(value as Obra, number, p1 as Composer, p2 as Int)
            
            else -> return compartirSeguidaContent(value as Seguida, number, p1 as Composer, p2 as Int)
            
        }
    }
}
