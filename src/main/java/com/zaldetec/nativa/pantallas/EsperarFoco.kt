package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.delay

/**
 * Tras tres fotogramas, coloca el foco inicial de la pantalla de inicio: el primer cartel si no hay
 * carrusel, Reproducir, Más información, Añadir addons o lo que haya debajo. Mientras no encuentre
 * nada y siga sin foco, reintenta cada 50 ms hasta 60 veces.
 */
suspend fun esperarFoco(app: App, sinCarrusel: Boolean, primera: Obra?) {
    var i = 0
    // El foco devuelto se lee antes de los fotogramas: el armazón lo pone, y lo borra, en el segundo.
    val volver = app.focoAlVolver
    withFrameNanos { }
    withFrameNanos { }
    withFrameNanos { }
    val nav = app.nav
    while (true) {
        val foco = nav.foco
        // Focus on "Personalizar catálogos" counts as unplaced, so it may be replaced.
        val noLeer = foco != null && foco === nav.buscar("Personalizar catálogos")
        // Acts only while focus is empty, on that button or in barraGrupo (but for the focus given back
        // there), motor is not encima and no focoAlVolver waits.
        if (!nav.motor.encima && (foco == null || noLeer || app.barraGrupo?.contiene(foco) == true && foco.nombre != volver)
            && app.focoAlVolver == null) {
            var rd: Elemento? = if (sinCarrusel && primera != null)
                nav.buscar(primera.titulo) else null
            if (rd == null) {
                rd = nav.buscar("Reproducir")?.takeIf { it.activo }
                    ?: nav.buscar("Más información")
                    ?: nav.buscar("Añadir addons")
                    ?: if (noLeer && !sinCarrusel) nav.motor.destino(Dir.ABAJO) else null
            }
            if (rd != null) {
                nav.enfocar(rd)
                return
            } else if (foco != null && !noLeer || sinCarrusel && primera == null || i++ >= 60) return
            delay(50)
        } else return
    }
}
