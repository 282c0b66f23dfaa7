package com.zaldetec.nativa.tv

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

// Waits frame by frame (up to 30) for the sports rows to appear and, from the fourth frame on,
// moves the focus to the first one unless a sports row already has it.
internal class EnfocarDeportes(
    private val app: App,
    private val todos: State<*>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing while the list state has no value, or when navigation is by touch.
        if (todos.value == null || app.nav.porToque) {
            return
        }
        for (intento in 0 until 30) {
            withFrameNanos { }
            val nombre = app.nav.foco?.nombre
            // A name starting with "deportes:" does not count as focus already inside a sports
            // row.
            if (nombre != null && nombre.startsWith("deportes ") && !nombre.startsWith("deportes:")) {
                return
            }
            if (intento >= 3) {
                val elemento = app.nav.buscar("deportes 0")
                if (elemento != null) {
                    app.nav.enfocar(elemento)
                    return
                }
            }
        }
    }
}
