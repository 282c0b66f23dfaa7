package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

// Cambia el video abierto al enlace `otro`; si se abre, cierra el motor del video anterior.
internal suspend fun ponerVideoSesion(app: App, q: QueVer, otro: Enlace) {
    val en = app.video
    val por = en?.sesion?.posicionAhora?.takeIf { it > 5.0 } // posición actual, solo pasados 5 s
    when (abrir(app, q, otro, emptyList(), promover = true, saltoAlCaer = por)) {
        // The old engine closes only after the new link opens, so a failure keeps the previous
        // video running.
        true -> en?.motor?.cerrar()
        else -> {
            val dicho = ocupadoDicho
            when {
                dicho != null -> app.avisar(dicho, true, true)
                // No notice is shown when dejado is set.
                dejado == null -> app.avisar("Ese enlace no se abre: sigues con el de antes.", true, true)
            }
        }
    }
}
