/*
 * Captures a Filtros, two Strings, two Booleans, an Int, a one-argument callback and two more
 * Ints. On each call with a Composer and an Int it forwards them in that order to
 * recomponerFiltro0 when classId is 0, or to recomponerFiltro1 for any other value.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Filtros

// Recomposition lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda9(
    val filtros: Filtros,
    val texto: String,
    val activo: Boolean,
    val numero: Int,
    val activo2: Boolean,
    val texto2: String,
    val onChange: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                // The per-call Composer and Int always come last, after the captured changed and
                // defaults.
                recomponerFiltro0(filtros, texto, activo, numero, activo2, texto2, onChange,
                    changed, defaults, composer, intValue)
            }
            else -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerFiltro1(filtros, texto, activo, numero, activo2, texto2, onChange,
                    changed, defaults, composer, intValue)
            }
        }
    }
}
