package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.DisposableEffectResult
import android.view.KeyEvent

/**
 * Compares by identity, so a handler installed later by another screen stays in place.
 */
internal class RestaurarTecla(private val propia: (KeyEvent) -> Boolean) : DisposableEffectResult {

        override fun dispose() {
                                    // Al irse, solo limpia el mando si todavía
                                    // es el suyo.
                                    val c = TeclasDelVideo
                                    if (c.tecla === propia) c.tecla = null
                                }
    }
