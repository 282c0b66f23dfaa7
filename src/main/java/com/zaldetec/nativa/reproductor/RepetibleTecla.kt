/*
 * Key handler that runs the current action on every key down of the center, Enter or numpad Enter
 * key and consumes those keys, while other keys stay unhandled.
 */
package com.zaldetec.nativa.reproductor

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.eventoAndroid

/**
 * The action is kept in a State and read at each event, so a recomposed caller can change it
 * without creating a new handler.
 */
internal class RepetibleTecla(private val f: State<() -> Unit>) : (KeyEvent) -> Boolean {

            override fun invoke(k: KeyEvent): Boolean {
                            val ev = k.eventoAndroid

                            val esMio = ev.keyCode.let {
                                it == AndroidKeyEvent.KEYCODE_DPAD_CENTER || it == AndroidKeyEvent.KEYCODE_ENTER || it == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
                            }

                            // Se dispara al apretar; con la tecla mantenida,
                            // cada repetición vuelve a disparar la acción.
                            if (esMio && ev.action == AndroidKeyEvent.ACTION_DOWN) f.value()
                            // Returns true on ACTION_UP as well, so releasing one of these keys
                            // never reaches other handlers.
                            return esMio
                        }
        }
