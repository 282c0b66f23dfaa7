/*
 * Binds a provider, a string state and a weight into a composable function object that renders one
 * of two provider rows, selected by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.BuscarConIa

class AjustesLambda393(
    private val proveedor: BuscarConIa.Proveedor,
    private val state: MutableState<String>,
    private val weight: Float,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        // Only classId 0 picks ajustesProveedorRowA; every other value, negatives included,
        // renders ajustesProveedorRowB with the same arguments.
        when (classId) {
            0 -> ajustesProveedorRowA(proveedor, state, weight, p1, p2)
            
            
            else -> ajustesProveedorRowB(proveedor, state, weight, p1, p2)
            
        }
    }
}
