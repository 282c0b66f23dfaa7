/*
 * Toggles the information bar on a tap. When no list is open, a tap hides the bar if it is visible
 * and shows it otherwise; while a list is open, taps are ignored here.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.Job

/** Toque = mostrar/ocultar la barra de información. */
internal class PantallaDirectoToque(
    private val lista: androidx.compose.runtime.MutableState<Boolean>,
    private val info: androidx.compose.runtime.MutableState<Boolean>,
    private val ocultar: androidx.compose.runtime.MutableState<Job?>,
    private val foco: FocusRequester,
    private val alcance: kotlinx.coroutines.CoroutineScope,
    private val focoBoton: FocusRequester,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(
            onTap = {
                if (listaActual(lista) == null) {
                    // verInfo gets false as its last argument here, whereas the OK key handler
                    // passes true.
                    if (infoVisible(info)) ocultarInfo(ocultar, info, lista, foco)
                    else verInfo(alcance, info, ocultar, lista, foco, focoBoton, false)
                }
            }
        )
}
