/*
 * Runnable that, for classId 0, passes flag to the Reproductor in target through
 * aplicarReproductor and then cailla; other ids do nothing.
 */
package com.zaldetec.nativa.reproductor

internal class ReproductorFabricaRunnable(
    private val classId: Int,
    private val target: Any?,
    private val flag: Boolean,
) : Runnable {
    override fun run() {
        val on = flag
        when (classId) {
            0 -> reproductor(on)
        }
    }

    /** Aplica el valor al reproductor. */
    private fun reproductor(on: Boolean) {
        // A null target, or one that is not a Reproductor, throws here.
        val r = target as Reproductor
        r.aplicarReproductor(on)
        r.cailla(on)
    }
}
