/*
 * Lets one composable-lambda type stand for thirteen settings text blocks, each getting the same
 * captured state plus the composer and changed flags that Compose passes in.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class AjustesContenidoConEstado(
    private val classId: Int,
    private val estado: MutableState<*>,
) : (Composer, Int) -> Any? {
    /**
     * classId picks the block: 0 to 11 map one to one, while 12 or any value outside 0 to 11, such
     * as -1 or 20, falls through to ajustesUsenetTextoPuerto.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        0 -> ajustesTextoIdioma(estado, composer, changed)
        1 -> ajustesCatalogosContenidoDialogo(estado, composer, changed)
        2 -> ajustesTextoCalidad(estado, composer, changed)
        3 -> ajustesTextoSubtitulos(estado, composer, changed)
        4 -> ajustesTextoReproductor(estado, composer, changed)
        5 -> ajustesTextoTema(estado, composer, changed)
        6 -> ajustesTextoCache(estado, composer, changed)
        7 -> ajustesTextoBuffer(estado, composer, changed)
        8 -> ajustesTextoDecodificador(estado, composer, changed)
        9 -> ajustesTextoAudio(estado, composer, changed)
        10 -> ajustesTextoRed(estado, composer, changed)
        11 -> ajustesUsenetTextoServidor(estado, composer, changed)
        else -> ajustesUsenetTextoPuerto(estado, composer, changed)
    }
}
