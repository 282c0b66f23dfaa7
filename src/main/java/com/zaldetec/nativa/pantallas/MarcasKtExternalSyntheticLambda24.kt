/*
 * Passes a Composer and an Int, with the captured texto, accion and changed, to one of six
 * recomponer functions picked by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class MarcasKtExternalSyntheticLambda24(
    val changed: Int,
    val classId: Int,
    val texto: String,
    val accion: Function1<*, *>
) : (Composer, Int) -> Any? {
    /**
     * Values 0 to 4 each pick one function; every other classId, negatives included, reaches
     * recomponerOpcionMarcas.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = when (classId) {
        0 -> recomponerCabeceraMarcas(texto, accion, changed, p1, p2)
        1 -> recomponerFilaMarcas(texto, accion, changed, p1, p2)
        2 -> recomponerListaMarcas(texto, accion, changed, p1, p2)
        3 -> recomponerBotonMarcas(texto, accion, changed, p1, p2)
        4 -> recomponerPestanaMarcas(texto, accion, changed, p1, p2)
        else -> recomponerOpcionMarcas(texto, accion, changed, p1, p2)
    }
}
