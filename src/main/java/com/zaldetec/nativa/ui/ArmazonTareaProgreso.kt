/*
 * Lets a task report progress to the screen through shared objects. The AtomicBoolean, times array
 * and int states are held by reference, so changes made by armazonActualizarProgreso or
 * armazonTerminarProgreso are visible to every other holder of those objects.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

// Tarea que comparte el progreso con la pantalla; [tipo] elige el cuerpo que ejecuta run().
class ArmazonTareaProgreso : Runnable {
    val tipo: Int
    val activo: AtomicBoolean
    val tiempos: LongArray
    val estado: MutableState<*>
    val progreso: MutableIntState
    val titulo: String
    val detalle: String
    val total: MutableIntState

    constructor(
        activo: AtomicBoolean,
        tiempos: LongArray,
        estado: MutableState<*>,
        progreso: MutableIntState,
        titulo: String,
        detalle: String,
        total: MutableIntState,
        tipo: Int
    ) {
        this.tipo = tipo
        this.activo = activo
        this.tiempos = tiempos
        this.estado = estado
        this.progreso = progreso
        this.titulo = titulo
        this.detalle = detalle
        this.total = total
    }

    override fun run() {
        // Only tipo 0 runs the update body; every other value, negative ones included, runs the
        // finishing body.
        when (tipo) {
            0 -> armazonActualizarProgreso(activo, tiempos, estado, progreso, titulo, detalle, total)
            else -> armazonTerminarProgreso(activo, tiempos, estado, progreso, titulo, detalle, total)
        }
    }
}
