package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi

/**
 * Si el foco está dentro del grupo «cabecera» y la página está desplazada, espera un frame
 * y vuelve arriba del todo cuando el elemento cabe en la vista con un margen de 30·d.
 */
suspend fun arribaDelTodo(
    foco: Elemento?, desliza: ScrollState, vista: Array<Rect>, d: Float,
) {
    val ui = foco as? ElementoUi ?: return
    if (ui.camino().none { it.first.nombre == "cabecera" }) return
    // The scroll value and the element's position are read only after the next frame.
    withFrameNanos { }
    if (desliza.value == 0) return
    val sitio = ui.sitio ?: return
    val v = vista[0]
    val alto = v.bottom - v.top
    if (alto <= 0f) return
    // The element's bottom in scroll-content coordinates: view top 100, sitio.bottom 400, scroll
    // 150 gives 450.
    val bottomEnScroll = sitio.bottom - v.top + desliza.value
    // With d = 2 and a view 500 high, 60 + 450 is more than 500, so the page is not scrolled.
    if (d * 30f + bottomEnScroll > v.bottom - v.top) return
    desliza.animateScrollTo(0)
}
