package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.Capa

// Lambda compartida: con classId 0 recibe una Capa; con 1 y 2, un Boolean.
class AjustesLambda45(
    val classId: Int,
) : Function3<Any?, Composer, Int, Unit> {
    /**
     * valor is cast without a check: it must be a Capa for classId 0 and a Boolean otherwise, or
     * the call throws ClassCastException.
     */
    override fun invoke(valor: Any?, composer: Composer, i: Int): Unit = when (classId) {
        0 -> ajustesContenidoCapa(valor as Capa, composer, i)
        1 -> buscarBibliotecaContenido(valor as Boolean, composer, i)
        else -> buscarBibliotecaContenidoAlterno(valor as Boolean, composer, i)
    }
}
