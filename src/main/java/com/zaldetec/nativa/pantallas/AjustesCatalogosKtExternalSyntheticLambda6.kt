/*
 * Captures a list, a Filtros and a one-argument callback and, when invoked with a FlowRowScope, a
 * Composer and an Int, forwards all six values to one of four filaFiltros functions picked by
 * classId. The captured values stay the same across calls, and only the scope, Composer and Int
 * vary.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Filtros

// FlowRow content lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda6(
    val lista: ArrayList<*>,
    val filtros: Filtros,
    val onChange: Function1<*, *>,
    val classId: Int
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Each branch casts its arguments first, so a null or mistyped argument throws before any
     * filaFiltros function is reached.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Values 0 to 2 map directly, and 3 or any other value runs filaFiltros3.
        return when (classId) {
            0 -> {
                val scope = p1 as FlowRowScope
                val composer = p2 as Composer
                val intValue = p3 as Int
                filaFiltros0(lista, filtros, onChange, scope, composer, intValue)
            }
            1 -> {
                val scope = p1 as FlowRowScope
                val composer = p2 as Composer
                val intValue = p3 as Int
                filaFiltros1(lista, filtros, onChange, scope, composer, intValue)
            }
            2 -> {
                val scope = p1 as FlowRowScope
                val composer = p2 as Composer
                val intValue = p3 as Int
                filaFiltros2(lista, filtros, onChange, scope, composer, intValue)
            }
            else -> {
                val scope = p1 as FlowRowScope
                val composer = p2 as Composer
                val intValue = p3 as Int
                filaFiltros3(lista, filtros, onChange, scope, composer, intValue)
            }
        }
    }
}
