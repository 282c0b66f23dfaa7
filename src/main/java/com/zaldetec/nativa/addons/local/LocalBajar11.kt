/*
 * Marks a saved entry as paused only while it is downloading; any other state is left unchanged.
 */
package com.zaldetec.nativa.addons.local

internal fun pausarSiBajando(guardado: Local.Guardado): Local.Guardado =
    if (guardado.estado == "bajando") guardado.copy(estado = "pausado") else guardado

private class LocalBajar11(private val guardado0: Local.Guardado) {
    suspend operator fun invoke() {
        Local.cambiar(guardado0.id) { pausarSiBajando(it) }
    }
}
