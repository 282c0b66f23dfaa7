/*
 * Stops the AirPlay session by calling sesion.parar and nothing else.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun soltar(sesion: AirPlay.Sesion) { sesion.parar() }
