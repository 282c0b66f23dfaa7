/*
 * Passes url, position and espera straight to sesion.empezar.
 */
package com.zaldetec.nativa.pantallas

private suspend fun probarEspera(sesion: AirPlay.Sesion, url: String, pos: Double, espera: Long) =
    sesion.empezar(url, pos, espera)
