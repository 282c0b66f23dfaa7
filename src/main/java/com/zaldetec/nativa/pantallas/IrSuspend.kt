/*
 * Divides the Long argument by 1000 before seeking, so 1500 becomes 1.5.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun irSuspend(s: AirPlay.Sesion, ms: Long) {
    s.ir(ms.toDouble() / 1000.0)
}
