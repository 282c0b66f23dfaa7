/*
 * Suspend wrapper that calls the session's pausar with no result.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun pausarSuspend(s: AirPlay.Sesion) {
    s.pausar()
}
