/*
 * Suspend wrapper that calls the session's parar with no result.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun pararSuspend(s: AirPlay.Sesion) {
    s.parar()
}
