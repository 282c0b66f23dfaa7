/*
 * Applies a pending jump request from EstadoTv.irA. It consumes the request, marks that row as
 * focused and moves the list window to it. After two frames it moves navigation focus to the
 * matching row.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.ui.App

object PantallaTvListaCanales {

    suspend fun refresh(ventana: VentanaLista, caben: Int, ids: LongArray, app: App) {
        val irA = EstadoTv.irA ?: return
        // An out-of-range request returns without clearing irA, so it stays pending.
        if (irA < 0 || irA >= ids.size) {
            return
        }
        EstadoTv.irA = null
        EstadoTv.enfocado = irA
        mostrar(ventana, irA, caben, ids.size)
        // Wait two frames so the moved window is laid out before focusing a row.
        withFrameNanos { }
        withFrameNanos { }
        val foco = app.nav.foco
        if (foco != null && foco.nombre.startsWith("canales ")) {
            // Row names count from the window start, so irA 42 with primero 40 gives "canales 2".
            // This is done only when focus is already on a list row.
            val elemento = app.nav.buscar("canales ${irA - ventana.primero}")
            if (elemento != null) {
                app.nav.enfocar(elemento)
            }
        }
    }
}
