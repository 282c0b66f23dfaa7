package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.ReglasAlto
import kotlin.math.abs

/**
 * Medidas de la cabecera y de las filas bajo ella, para que la regla de
 * alto decida el tamaño de la cabecera y de los carteles.
 */
class HuecoCabecera {
    private var altoCartelPx = 0f

    var altoCab by mutableFloatStateOf(0f)   // alto medido de la cabecera
    var columna by mutableFloatStateOf(0f)
    var titulo by mutableFloatStateOf(0f)
    var entre by mutableFloatStateOf(-1f)    // hueco entre la cabecera y la primera fila
    var fila by mutableFloatStateOf(0f)      // cuánto ocupa la fila más grande
    var total by mutableFloatStateOf(0f)     // cuánta vista queda desde la cabecera hasta el pie

    internal var cabecera: LayoutCoordinates? = null
        set(v) { field = v
            if (v != null) { val a = v.size.height.toFloat()
                // The 0.5 px margin skips state writes for sub-pixel jitter; the other measures
                // use the same rule.
                if (kotlin.math.abs(a - altoCab) > 0.5f) altoCab = a } }
    private var kAhora = 1f
    internal var vista: LayoutCoordinates? = null

    /**
     * Factor de tamaño de los carteles según la regla de alto (1 en móvil).
     * Lo guarda, junto con el alto del cartel en px, para filaMide.
     */
    fun ajusteCarteles(m: Medidas, k: Float): Float {
        val v = if (m.movil) 1f
        else ReglasAlto.ajusteCarteles(total, entre, fila, altoCab, m.altoCartel * k, m.minimoCarteles, k)
        // `filaMide` uses these, so until this runs `kAhora` is 1 and no correction is added.
        kAhora = v; altoCartelPx = m.altoCartel * k; return v
    }

    /** El alto de la cabecera según la regla. */
    fun alto(base: Float, k: Float, ajuste: Float) =
        ReglasAlto.altoCabecera(base, k, ajuste, total, entre, fila)

    /** Recalcula cuánta vista queda desde la cabecera, con el desplazamiento dado. */
    fun enVista(scroll: Int) {
        val ca = cabecera?.takeIf { it.isAttached } ?: return
        val v = vista ?: return
        if (!v.isAttached) return
        // Adding `scroll` back cancels the scrolling. Example: view 2000, header at y -100 with
        // scroll 400 gives 2000 − 300 = 1700.
        val a = v.size.height - (v.localPositionOf(ca, Offset.Zero).y + scroll)   // hueco hasta el pie
        if (abs(a - total) > 0.5f) total = a
    }

    /** Apunta el alto de una fila; con `corregir`, el que tendría a tamaño normal. Solo crece. */
    fun filaMide(alto: Float, corregir: Boolean = true) {
        // Undoes the poster shrink. Example: `kAhora` 0.8, poster 300 px, measured 500 gives 500 +
        // 0.2·300 = 560.
        val f = if (corregir) alto + (1f - kAhora) * altoCartelPx else alto   // el alto si fuera a tamaño normal
        if (f > fila + 0.5f) fila = f
    }

    fun filasEn(coords: LayoutCoordinates) {
        val ca = cabecera?.takeIf { it.isAttached } ?: return
        if (!coords.isAttached) return
        // Distance from the header's bottom edge to the row's top, in header coordinates; `entre`
        // stays −1 until this runs.
        val hueco = ca.localPositionOf(coords, Offset.Zero).y - ca.size.height
        if (abs(hueco - entre) > 0.5f) entre = hueco
    }
}
