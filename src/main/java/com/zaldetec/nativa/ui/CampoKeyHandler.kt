package com.zaldetec.nativa.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.eventoAndroid
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zaldetec.nativa.nav.Navegador

/**
 * Mientras se escribe, las flechas arriba/abajo pasan al navegador (`nav.tecla`), salvo que
 * el teclado en pantalla esté visible.
 */
internal class CampoKeyHandler(
    private val vista: View,
    private val nav: Navegador,
    private val escribiendoState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    /** The handler reads the platform's key event behind the Compose one. */
    override fun invoke(evento: KeyEvent): Boolean = onKeyEvent(evento.eventoAndroid)

    fun onKeyEvent(e: android.view.KeyEvent): Boolean {
        val k = e.keyCode
        // Returning false lets the event go on to the field. Other keys, or arrows while not
        // writing, are never consumed here.
        return if (escribiendoState.value &&
            (k == android.view.KeyEvent.KEYCODE_DPAD_UP || k == android.view.KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            // Con el teclado en pantalla visible la flecha se queda en el campo.
            val dentro = ViewCompat.getRootWindowInsets(vista)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            // When the insets are null, the keyboard counts as hidden and the arrow goes to
            // nav.tecla.
            if (dentro) false else nav.tecla(e)
        } else false
    }
}
