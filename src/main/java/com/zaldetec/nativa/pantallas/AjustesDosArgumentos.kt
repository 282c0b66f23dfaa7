/*
 * Generic two-argument function whose captured value and argument types depend on classId,
 * covering three composables and troceadorEscribirTrozo for a Troceador.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.Medidas

internal class AjustesDosArgumentos(
    private val classId: Int,
    private val capturado: Any?,
) : (Any?, Any?) -> Any? {
    /**
     * For 0 to 2 the arguments must be a Composer and an Int; any other value expects a Long and a
     * ByteArray, and a wrong type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(primero: Any?, segundo: Any?): Any? = when (classId) {
        0 -> ajustesEnvolverContenido(capturado as (Composer, Int) -> Unit, primero as Composer, segundo as Int)
        1 -> ajustesCabecera(capturado as Medidas, primero as Composer, segundo as Int)
        2 -> ajustesBotonSalir(capturado as Activity, primero as Composer, segundo as Int)
        else -> troceadorEscribirTrozo(capturado as Troceador, primero as Long, segundo as ByteArray)
    }
}
