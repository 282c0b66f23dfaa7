package com.zaldetec.nativa.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zaldetec.nativa.nav.CampoActivo
import com.zaldetec.nativa.nav.Navegador

/**
 * Implementación del campo activo que recibe las teclas del mando.
 * Escribe en el TextFieldValue real y notifica el cambio al llamador.
 */
class CampoActivoImpl(
    private val tvState: MutableState<TextFieldValue>,
    private val alCambiar: (String) -> Unit,
    private val nav: Navegador,
    private val gestor: FocusManager,
    private val app: App,
    private val vista: View,
    private val alSalir: (() -> Unit)?,
    private val escribiendoState: MutableState<Boolean>,
    private val ctx: Context,
    private val alIntro: (() -> Unit)?,
) : CampoActivo {
    /**
     * On empty text the result stays empty, but alCambiar is still called. The cursor goes to the
     * end and any selection is lost.
     */
    override fun borrarUno() {
        val s = tvState.value.text.dropLast(1)
        tvState.value = TextFieldValue(s, TextRange(s.length, s.length))
        alCambiar(s)
    }

    override fun intro() {
        // Sale conservando el texto actual.
        salir()
        // alIntro runs after leaving, so it already sees nav.campo as null and escribiendo as
        // false.
        alIntro?.invoke()
    }

    override fun salir(t: String?) {
        // The text is written and reported before alSalir runs. A null argument leaves the text as
        // it is.
        if (t != null) {
            tvState.value = TextFieldValue(t, TextRange(t.length, t.length))
            alCambiar(t)
        }
        escribiendoState.value = false
        nav.campo = null
        teclado(ctx, vista, false)
        gestor.clearFocus(true)
        // Only on TV does the view take focus back and porToque get cleared. On touch devices
        // porToque keeps its last value.
        if (app.tv) {
            try {
                vista.requestFocusFromTouch()
            } catch (e: Exception) {
                // Si la vista no puede tomar el foco, se sigue igual.
            }
            nav.porToque = false
        }
        alSalir?.invoke()
    }

    override fun texto(): String = tvState.value.text
}
