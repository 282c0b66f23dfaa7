package com.zaldetec.nativa.ui

import android.os.SystemClock
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Va siguiendo el desplazamiento del catálogo. Mientras no esté colocado, lo lleva a su posición
 * guardada en cuanto el contenido tiene altura para ello, o se rinde pasados 3 segundos. Una vez
 * colocado, guarda cada posición nueva.
 */
class DesplazadoCollector(
    private val puesto: Ref.BooleanRef,
    private val guardado: Int,
    private val scroll: ScrollState,
    private val desde: Long,
    private val app: App,
    private val clave: String,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val desplazado = value.first
        val alto = value.second
        if (!puesto.element) {
            when {
                desplazado == guardado -> puesto.element = true          // ya está en su sitio
                alto >= guardado -> {                       // ya se puede: a colocarlo
                    // Scrolls by the difference. For example, saved 800 at 200 scrolls 600. It
                    // returns so this emission, read before the move, isn't saved.
                    scroll.scrollBy((guardado - scroll.value).toFloat())
                    puesto.element = true
                    return
                }
                // After 3 s it gives up. The current position is then saved over the stored one.
                SystemClock.uptimeMillis() - desde > 3000L -> puesto.element = true
                else -> return                              // todavía no tiene altura: sin guardar nada
            }
        }
        // Only reached once placed, so earlier emissions never overwrite the stored position.
        app.desplazados.put(clave, desplazado)
    }
}
