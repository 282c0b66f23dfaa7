/*
 * Runnable that stops the given AirPlay session when it runs.
 */
package com.zaldetec.nativa.pantallas

internal class EnTeleAirPlayRunnable(private val sesion: AirPlay.Sesion, val classId: Int) : Runnable {
    override fun run() {
        // Both branches call parar, so classId does not change what run does.
        when (classId) {
            0 -> {
                sesion.parar();
                return
            }
            else -> {
                sesion.parar();
                return
            }
        }
    }
}
