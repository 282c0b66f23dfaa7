package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.reproductor.AvisoComprimido
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

/**
 * Lleva el cartel «Cargando…» que se muestra mientras se abre algo: su capa, su texto y el
 * turno de la apertura que lo puso.
 */
object Abriendo {
    private val turnos = ReglasApertura.TurnoAbriendo()

    /** La capa del cartel que está puesto, o null. */
    private var capa by mutableStateOf<Capa?>(null)

    /** Lo que dice el cartel. */
    var texto by mutableStateOf("")
        private set

    /** Atrás en el cartel: deja de abrir si ese turno sigue. */
    private fun cancelar(i: Int) {
        if (!turnos.sigue(i)) return // ese turno ya acabó
        capa = null
        apuntar("Ver: se deja de abrir (Atrás en «Cargando…»)")
        turnos.cancelar(i)
    }

    /** Olvida la capa del cartel y la cierra si es la que está encima. */
    private fun quitarCapa(app: App, capa: Capa) {
        if (this.capa === capa) this.capa = null
        // Closes only when this layer is on top; a layer opened above it stays open.
        if (app.capas.lastOrNull() === capa) app.cerrarEncima()
    }

    /** Cambia el texto del cartel si el turno sigue. */
    fun decir(i: Int, s: String) {
        // An older turn cannot overwrite the text of a newer cartel.
        if (turnos.sigue(i)) texto = s
    }

    /** Si [capa] es la misma capa del cartel de ahora. */
    fun esLaDeAhora(capa: Capa): Boolean = this.capa === capa

    /** Pone un cartel nuevo en lugar del anterior y devuelve su turno. */
    fun poner(app: App, s: String, apagar: () -> Unit): Int {
        // Keep the old layer before capa is replaced, so it can be closed after the new turn is
        // taken.
        val vieja = capa
        val i =
            turnos.poner(apagar)
        vieja?.let { quitarCapa(app, it) } // quita el cartel anterior
        texto = ""
        AvisoComprimido.si = false
        capa = app.encima("Volver",
            { cancelar(i) },
        ) {
            PantallaAbriendo(app, s, it)
        }
        return i
    }

    /** Quita el cartel si ese turno acaba. */
    fun quitar(app: App, i: Int) {
        // A turn that already ended or was replaced leaves the current cartel in place.
        if (turnos.acabar(i)) {
            capa?.let { quitarCapa(app, it) }
        }
    }

    /** Si el turno sigue abriendo. */
    fun sigue(i: Int): Boolean = turnos.sigue(i)
}
