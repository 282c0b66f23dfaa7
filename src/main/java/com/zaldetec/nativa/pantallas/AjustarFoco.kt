package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.nav.ConSitio
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.GrupoUi

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Si ninguna otra hoja del grupo queda por debajo del foco, desplaza la lista para
 * que lo que hay sobre el foco (el rótulo de su módulo) empiece a 12 dp del borde superior del grupo.
 *
 * @param foco   el elemento con el foco.
 * @param grupo  el grupo cuyo sitio hace de ventana y cuyas hojas se revisan.
 * @param densidad la densidad de píxeles de esta pantalla.
 * @param desliza el estado del scroll al que se le anima el `scrollTo`.
 */
suspend fun ajustarFoco(foco: Elemento?, grupo: GrupoUi, densidad: Float, desliza: ScrollState) {
    val ui = foco as? ElementoUi ?: return
    withFrameNanos { }   // espera dos fotogramas antes de medir
    withFrameNanos { }
    // Waits at most 1500 ms for the scroll to stop, then measures anyway.
    withTimeoutOrNull(1500L) { esperarParada(desliza) }
    val hojas = grupo.hojas()
    // Identity check: the focus must be one of this group's own leaves.
    if (hojas.none { it === ui }) return
    val box = ui.sitio ?: return
    val win = grupo.sitio ?: return
    // Solo desplaza si ninguna otra hoja queda por debajo del foco.
    val estaSola =
        hojas.none { it !== ui && (it as? ConSitio)?.sitio?.top?.let { t -> t >= box.bottom - 1f } == true }
    if (!estaSola) return
    val margen = 12f * densidad
    // Sube hasta el borde inferior de las hojas de encima, no hasta el foco: así el rótulo del
    // módulo del foco queda a la vista. Con densidad 2 el margen es 24 px; los negativos son 0.
    val arriba = hojas.mapNotNull { (it as? ConSitio)?.sitio?.bottom?.takeIf { b -> b <= box.top } }.maxOrNull() ?: box.top
    val hay = (arriba - win.top - margen).toInt().coerceAtLeast(0)
    val meta = kotlin.math.min(desliza.maxValue, hay)
    // Never scrolls back up or past maxValue.
    if (desliza.value < meta) desliza.animateScrollTo(meta)
}
