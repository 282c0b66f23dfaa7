package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Contenido compartido: classId elige cuál de los dos cuerpos se compone.
class AjustesLambda82(
    val f0: Int,
    val classId: Int,
    val f1: MutableState<*>,
) : Function2<Composer, Int, Unit> {
    /**
     * Any classId other than 0 composes the alternate body with the same f0 and f1.
     */
    override fun invoke(composer: Composer, i: Int): Unit = when (classId) {
        0 -> ajustesContenidoIndice(f0, f1, composer, i)
        else -> ajustesContenidoIndiceAlterno(f0, f1, composer, i)
    }
}
