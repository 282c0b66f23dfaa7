/*
 * Turns pointer gestures on a text field into field actions. invoke installs the tap detector with
 * two lambdas that forward the handler's captured state, plus the offset, to companion functions.
 * Taps also report activity and use the horizontal position to choose between the trailing button
 * and entering the field.
 */
package com.zaldetec.nativa.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.Navegador

/**
 * Toques sobre el campo: la pulsación larga dicta (si hay voz); un toque en la franja derecha
 * alterna ver la clave o dicta, y en el resto del campo entra en él.
 */
internal class TapCampoHandler(
    private val app: App,
    private val nav: Navegador,
    private val voz: Boolean,
    private val activo: CampoActivoImpl,
    private val etiqueta: String,
    private val dictado: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val escribiendoState: MutableState<Boolean>,
    private val oculto: Boolean,
    private val verState: MutableState<Boolean>,
    private val elementoState: MutableState<ElementoUi?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The scope is kept so that the tap lambda can hand its measured size and density to
        // onTapRelease, which has no receiver.
        val scope = this
        val alPulsarLargo: (Offset) -> Unit = { offset ->
            onTapPress(app, nav, voz, activo, etiqueta, dictado, escribiendoState, offset)
        }
        val alTocar: (Offset) -> Unit = { offset ->
            onTapRelease(app, nav, oculto, voz, scope, verState, activo, etiqueta, dictado, escribiendoState, elementoState, offset)
        }
        detectTapGestures(
            onLongPress = alPulsarLargo,
            onTap = alTocar,
        )
    }

    private companion object {
        private fun onTapPress(
            app: App,
            navegador: Navegador,
            voz: Boolean,
            activo: CampoActivoImpl,
            etiqueta: String,
            dictado: ManagedActivityResultLauncher<Intent, ActivityResult>,
            escribiendo: MutableState<Boolean>,
            offset: Offset,
        ) {
            if (!app.tv) navegador.porToque = true
            // A long press dictates wherever it lands, with no check of the button strip, and it
            // does not report activity.
            if (voz) campoDictar(activo, etiqueta, dictado, app, escribiendo)
        }

        private fun onTapRelease(
            app: App,
            navegador: Navegador,
            oculto: Boolean,
            voz: Boolean,
            scope: PointerInputScope,
            ver: MutableState<Boolean>,
            activo: CampoActivoImpl,
            etiqueta: String,
            dictado: ManagedActivityResultLauncher<Intent, ActivityResult>,
            escribiendo: MutableState<Boolean>,
            elemento: MutableState<ElementoUi?>,
            offset: Offset,
        ) {
            // As on long press, the touch flag is set only off TV, and CampoActivoImpl.salir
            // clears it on TV.
            if (!app.tv) navegador.porToque = true
            navegador.alActividad?.invoke()
            // Los últimos 52 dp por la derecha son la zona del botón (ver clave o dictar).
            val enBoton = (oculto || voz) && offset.x > scope.size.width - scope.density * 52
            // Example: a width of 1080 px at density 2.75 puts the strip from 937 px, so x = 1000
            // hits the button. When oculto is true the toggle wins even if voz is also true, so
            // tap dictation needs oculto false.
            if (enBoton && oculto) {
                ver.value = !ver.value
            } else if (enBoton && voz) {
                campoDictar(activo, etiqueta, dictado, app, escribiendo)
            } else {
                // This branch runs when neither oculto nor voz holds, or when the tap lies left of
                // the strip.
                campoEntrar(navegador, activo, elemento, escribiendo)
            }
        }
    }
}
