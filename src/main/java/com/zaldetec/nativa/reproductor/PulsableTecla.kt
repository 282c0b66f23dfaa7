/*
 * Key handler that runs the current action once, when a center, Enter or numpad Enter key is
 * released, so holding the key does not repeat it.
 */
package com.zaldetec.nativa.reproductor

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.eventoAndroid

/**
 * The action is read from a State at each event, so the caller can swap it without replacing this
 * handler.
 */
internal class PulsableTecla(private val f: State<() -> Unit>) : (KeyEvent) -> Boolean {

            override fun invoke(k: KeyEvent): Boolean {
                            val ev = k.eventoAndroid

                            val esMio = ev.keyCode.let {
                                it == AndroidKeyEvent.KEYCODE_DPAD_CENTER || it == AndroidKeyEvent.KEYCODE_ENTER || it == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
                            }

                            // Se dispara al soltar la tecla.
                            if (esMio && ev.action == AndroidKeyEvent.ACTION_UP) f.value()
                            // Returns true on both down and up for these three keys, so neither
                            // half of the press reaches other handlers.
                            return esMio
                        }
        }
