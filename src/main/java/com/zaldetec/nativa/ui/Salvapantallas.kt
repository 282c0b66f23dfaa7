package com.zaldetec.nativa.ui

import android.view.KeyEvent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * La cuenta del salvapantallas: cada teclazo y cada clic toca [ultima].
 */
object Salvapantallas {
    var minutosDePrueba: Double? = null

    /** Último teclazo o clic. */
    @Volatile
    var ultima: Long = System.currentTimeMillis()

    /** true = el salvapantallas está puesto. */
    var puesto by mutableStateOf(false)

    /** Reseteo desde cualquier evento (teclado, tele, clic). true si justo estaba en reposo. */
    fun actividad(): Boolean {
        // Always refreshed, even when the event is then consumed.
        ultima = System.currentTimeMillis()
        if (puesto) {
            puesto = false
            return true
        }
        return false
    }

    /**
     * Set while the key that woke the screensaver is still held; its ACTION_UP clears it.
     */
    private var comiendo = false

    /**
     * La tecla que despierta el salvapantallas se come, y con ella sus repeticiones y su soltar.
     * true si la tecla queda consumida.
     */
    fun tecla(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) {
            if (actividad()) {
                comiendo = true
                return true
            }
            // Only auto-repeats of that key are eaten; a fresh press (repeatCount 0) passes
            // through.
            return comiendo && e.repeatCount > 0
        }
        if (comiendo && e.action == KeyEvent.ACTION_UP) {
            comiendo = false
            return true
        }
        return false
    }
}
