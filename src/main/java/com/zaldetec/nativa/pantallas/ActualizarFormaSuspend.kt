/*
 * Derives a new form from formaAntes with the flag false and stores it in the shared
 * MandoTele.forma, replacing whatever was there.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun actualizarFormaSuspend(formaAntes: ReglasEnvio.Forma) {
    MandoTele.forma = ReglasEnvio.formaAlCambiar(formaAntes, false)
}
