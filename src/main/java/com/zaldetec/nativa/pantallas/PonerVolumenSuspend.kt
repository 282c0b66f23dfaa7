/*
 * Suspend wrapper that passes the volume through and returns the session's result.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun ponerVolumenSuspend(s: AirPlay.Sesion, v: Double): Boolean {
    return s.ponerVolumen(v)
}
