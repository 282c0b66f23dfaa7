package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.AlSalir
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sale de la cuenta: lo pendiente de este dispositivo se sube antes
 *  de cerrar la sesión, si hace falta con su confirmación. Pase lo que
 *  pase, al terminar deja de marcarse que se está saliendo. */
internal suspend fun salirDeLaCuenta(alSalir: () -> Unit, app: App, sincro: Sincro, cuenta: Cuenta) {
        // The forced registrarLikes(true) runs on the IO dispatcher. The plain call stays on the
        // caller's context.
        try {
            val salido = AlSalir.pulsar(
                { sincro.registrarLikes() },
                { withContext(Dispatchers.IO) { sincro.registrarLikes(true) } },
                { cuenta.caducada },
                { aviso -> app.preguntarAlSalir(aviso) },
                { cuenta.salir(false) }
            )
            if (salido) {
                // La cuenta ya está cerrada: se avisa de ello.
                alSalir()
                app.avisar("Has salido de la cuenta. Lo de este dispositivo se queda aquí.")
            }
        } finally {
            // This runs even if pulsar throws or the coroutine is cancelled, so saliendo is never
            // left set.
            saliendo = false
        }
    }
