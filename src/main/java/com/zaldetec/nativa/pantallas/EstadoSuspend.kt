/*
 * Scales both values of the session's estado pair by 1000, so 2.5 becomes 2500; a null estado
 * stays null.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun estadoSuspend(s: AirPlay.Sesion): Pair<Long, Long>? {
    val estado = s.estado()
    return estado?.let { Pair((it.first.toDouble() * 1000.0).toLong(), (it.second.toDouble() * 1000.0).toLong()) }
}
