package com.zaldetec.nativa.datos

import android.os.SystemClock
import kotlinx.coroutines.delay

/** El PIN de control parental, guardado en lo común («pin_parental»). */
object Pin {
    /** Lo que dura un PIN bien puesto: mientras, no se vuelve a pedir. */
    private const val DURA = 10 * 60_000L
    private val intentos = IntentosPin()
    @Volatile private var puesto = 0L

    /** Si hay un PIN puesto. */
    fun hay(): Boolean = Comunes.clave("pin_parental") != null

    /** Si se puso bien hace poco. */
    fun reciente(): Boolean = puesto != 0L && SystemClock.elapsedRealtime() - puesto < DURA

    /** Si el PIN escrito es el puesto; tras varios fallos seguidos espera antes de mirar. */
    suspend fun vale(escrito: String): Boolean {
        intentos.espera(SystemClock.elapsedRealtime()).takeIf { it > 0 }?.let { delay(it) }
        val bien = Comunes.clave("pin_parental")?.let { it == escrito.trim() } == true
        intentos.apuntar(bien, SystemClock.elapsedRealtime())
        if (bien) puesto = SystemClock.elapsedRealtime()
        return bien
    }
}
