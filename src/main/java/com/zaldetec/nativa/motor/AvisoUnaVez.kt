package com.zaldetec.nativa.motor

/** Hace [pasar] solo si [visto] aún no lo marca; si la acción sale bien, llama a [apuntar]. */
internal class AvisoUnaVez(private val visto: () -> Boolean, private val apuntar: () -> Unit) {
    suspend fun pasar(hacer: suspend () -> Boolean): Boolean {
        // Already seen: succeed without running.
        if (visto()) return true
        // On failure nothing is recorded, so a later call retries.
        if (!hacer()) return false
        apuntar(); return true
    }
}
