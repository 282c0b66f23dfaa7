/*
 * Passes a Composer and an Int, with the captured texto and changed, to one of four recomponer
 * functions picked by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class MarcasKtExternalSyntheticLambda31(
    val texto: String,
    val changed: Int,
    val classId: Int
) : (Composer, Int) -> Any? {
    /**
     * Any classId above 2 or below 0 calls recomponerEstrenos.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = when (classId) {
        0 -> recomponerMarcas(texto, changed, p1, p2)
        1 -> recomponerAjustesCatalogos(texto, changed, p1, p2)
        2 -> recomponerAjustesMetadatos(texto, changed, p1, p2)
        else -> recomponerEstrenos(texto, changed, p1, p2)
    }
}
