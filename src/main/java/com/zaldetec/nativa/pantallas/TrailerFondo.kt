package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.Trailer

/** El estado del TRÁILER DE FONDO de la ficha: si está activo, la
 *  WebView con el reproductor, si va o no, el audio y por dónde iba. */
class TrailerFondo {
    internal var clave: String? = null
    internal var parado = false
    internal var posicion = 0.0
    internal var toque = 0L
    internal var vista: WebView? = null
    var activo by mutableStateOf(false)
    var va by mutableStateOf(false)
    var mudo by mutableStateOf(Ajustes.si("trailer_portada_mudo"))
    var pausadoPorTi by mutableStateOf(false)
    internal val desde = SystemClock.uptimeMillis()
    internal var tras = 1000L

    /** Guarda por dónde iba, también para la próxima vez que se abra
     *  el mismo tráiler. */
    internal fun apuntar(posicion: Double) {
        this.posicion = posicion
        // A local copy lets the mutable property be smart-cast to non-null.
        val clave = clave
        // It is keyed by clave with the save time, so posicionAhora can tell its age. Without a
        // clave, only this instance's posicion is kept.
        if (clave != null) vueltas[clave] = Pair(posicion, System.currentTimeMillis())
        Log.w("PlayerStream", "Tráiler de fondo: por donde iba, $posicion (${this.clave})")
    }

    fun js(s: String) {
        val vista = vista
        // Does nothing when there is no view or when Trailer reports it has crashed.
        if (vista == null || Trailer.estaCaida(vista)) return
        vista.evaluateJavascript(s, null)
    }

    /** La posición apuntada para esta clave si tiene menos de 2 minutos;
     *  si no, la propia. */
    internal fun posicionAhora(): Double {
        val clave = clave
        if (clave != null) {
            vueltas[clave]
                ?.takeIf { System.currentTimeMillis() - it.second < 120_000L }
                ?.let { return it.first }
        }
        return posicion
    }
}
