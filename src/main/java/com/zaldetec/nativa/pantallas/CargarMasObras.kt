/*
 * Requests a batch of 15 from x.fuente and appends it to x.obras only if x.fuente is not null and
 * x.turno still equals mio after the suspending call.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun cargarMasObras(x: EstadoExplorar, mio: Int) {
    val fuente = x.fuente ?: return
    val tanda = fuente.mas(15)
    if (x.turno == mio) x.obras.addAll(tanda)
}
