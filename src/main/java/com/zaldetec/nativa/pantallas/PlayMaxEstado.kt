package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax

/** El estado de la conexión con PlayMax en Ajustes: lo que se dice y la autorización en curso. */
object EstadoPlayMax {
    /** Lo que se dice bajo los botones; vacío, nada. */
    var dice by mutableStateOf("")

    /** La autorización pedida y aún sin aprobar. */
    var pendiente by mutableStateOf<FuentePlayMax.Pendiente?>(null)
        private set

    /** Si se abrió el enlace de la autorización (al volver se mira si ya está). */
    var abierto by mutableStateOf(false)

    /** Si se está mirando ya la autorización. */
    var mirando = false

    private var cargado = false

    /** La primera vez, recupera la autorización guardada (si no ha caducado). */
    fun cargar() {
        if (cargado) return
        cargado = true
        FuentePlayMax.pendienteGuardada()?.let { (p, fueAbierto) ->
            pendiente = p
            abierto = fueAbierto
        }
    }

    /** Pone la autorización en curso (o ninguna) y la guarda. */
    fun poner(p: FuentePlayMax.Pendiente?, fueAbierto: Boolean = false) {
        pendiente = p
        abierto = fueAbierto
        FuentePlayMax.guardarPendiente(p, fueAbierto)
    }
}
