package com.zaldetec.nativa.reproductor

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import com.zaldetec.nativa.datos.Aparato

/**
 * Frecuencia de interfaz «sin vídeo»: mientras no hay un modo de vídeo puesto,
 * pide a la pantalla un modo de al menos MINIMO Hz.
 */
object FrecuenciaDeInterfaz {
    /** Frecuencia mínima (Hz) que se quiere para la interfaz. */
    const val MINIMO = 49f

    /**
     * This is written from other threads. While it is true, asegurar() changes nothing.
     */
    @Volatile
    var conModoDeVideo = false

    private var oyente: DisplayManager.DisplayListener? = null
    private val principal = Handler(Looper.getMainLooper())
    private var pendiente: Runnable? = null

    fun asegurar(activity: Activity) {
        // Con un modo de vídeo puesto, la ventana cerrándose o el ajuste apagado no se toca nada.
        if (conModoDeVideo) return
        if (activity.isFinishing || activity.isDestroyed) return
        if (!Aparato.si("frecuencia_auto", true)) return
        try {
            @Suppress("DEPRECATION")
            val grande: Display = activity.windowManager.defaultDisplay ?: return
            val zurron = grande.mode
            val actual = Modo(zurron.modeId, zurron.physicalWidth, zurron.physicalHeight, zurron.refreshRate)
            val caja = grande.supportedModes.map {
                Modo(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate)
            }
            val pedido = elegir(actual, caja) ?: return
            val atril: WindowManager.LayoutParams = activity.window.attributes
            // If this mode is already requested, nothing is done, which avoids rewriting the
            // window attributes and logging again.
            if (atril.preferredDisplayModeId == pedido.id) return
            atril.preferredDisplayModeId = pedido.id
            activity.window.attributes = atril
            Log.i(
                ETIQUETA, "PANTALLA a ${zurron.refreshRate} Hz sin vídeo puesto: pedido " +
                    "el modo de ${pedido.hz} Hz (${pedido.ancho}x${pedido.alto})"
            )
        } catch (e: Exception) {
            Log.i(ETIQUETA, "PANTALLA frecuencia de interfaz: $e")
        }
    }

    /** Programa asegurar() tras un retraso, anulando lo que hubiera pendiente. */
    fun luego(activity: Activity, retrasoMs: Long = 1500L) {
        // Only one run is pending at a time, so repeated calls just push the deadline back.
        pendiente?.let { principal.removeCallbacks(it) }
        val correr = Runnable { asegurar(activity) }
        pendiente = correr
        principal.postDelayed(correr, retrasoMs)
    }

    /** Se pone a vigilar los cambios de pantalla mientras la app está visible. */
    fun vigilar(activity: Activity) {
        // The old listener is removed first, so calling this twice never leaves two listeners
        // registered.
        dejar(activity)
        val pantallas = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return
        val oido = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {}
            override fun onDisplayRemoved(id: Int) {}
            // A burst of display changes collapses into a single check 2.5 s after the last one.
            override fun onDisplayChanged(id: Int) { luego(activity, 2500L) }
        }
        try {
            pantallas.registerDisplayListener(oido, principal)
            // This is kept only if registration succeeded, so dejar() unregisters only what was
            // actually registered.
            oyente = oido
        } catch (_: Exception) {
        }
    }

    /** Se calla la vigilancia y se anula lo pendiente. */
    fun dejar(activity: Activity) {
        pendiente?.let { principal.removeCallbacks(it) }
        pendiente = null
        val oido = oyente ?: return
        oyente = null
        try {
            (activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                ?.unregisterDisplayListener(oido)
        } catch (_: Exception) {
        }
    }

    /**
     * Si la pantalla va por debajo de MINIMO, elige entre los modos de la misma
     * resolución con al menos MINIMO Hz el más cercano a 60 Hz; si no, null.
     */
    fun elegir(actual: Modo, modos: List<Modo>): Modo? {
        // Worked example: at 24 Hz with modes of 24, 50 and 120 Hz, 50 is chosen (10 Hz away from
        // 60, against 60). A tie goes to the first in the list. Only modes of the current
        // resolution are considered.
        if (actual.hz >= MINIMO) return null
        val pares = modos.filter { it.ancho == actual.ancho && it.alto == actual.alto && it.hz >= MINIMO }
        if (pares.isEmpty()) return null
        return pares.minByOrNull { kotlin.math.abs(it.hz - 60f) }
    }

    /** Un modo de la pantalla con su tasa de renovación. */
    data class Modo(val id: Int, val ancho: Int, val alto: Int, val hz: Float)

    /** Etiqueta del log. */
    private const val ETIQUETA = "PlayerStream"
}
