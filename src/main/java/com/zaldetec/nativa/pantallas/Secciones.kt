package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.ConSitio
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import kotlinx.coroutines.launch

/** Caja "Ver más": mientras [buscando] muestra un spinner y "Buscando…"; si no, un icono
 * de añadir y "Ver más". El tamaño sale de [Medidas].
 *
 * Al posicionarse guarda su posición relativa al sitio de la hoja previa en la hilera y,
 * si el foco está en ella y llegó desde una posición alejada, lanza el reacomodo en el
 * alcance del [Navegador]. */
@Composable
private fun BoxScope.CajaVerMas(
    m: Medidas,
    conDerecha: Boolean,
    ult: Array<ElementoUi?>,
    ultHoja: Array<Elemento?>,
    ultXY: FloatArray,
    nav: Navegador,
    buscando: Boolean,
    alfa: Float,
    showMas: MutableState<Boolean>
) {
    Column(
        Modifier.size(width = m.anchoCartel, height = m.altoCartel).onGloballyPositioned
        { c ->
            // Marca si la caja ocupa algún área visible en la ventana.
            if (conDerecha) {
                val b = c.boundsInWindow()
                // Bounds clipped to zero width or height leave showMas false.
                showMas.value = b.right - b.left > 0f && b.bottom - b.top > 0f
            }
            val ep = c.localToRoot(Offset.Zero)
            // Coordenadas relativas al sitio de la hoja registrada, si sigue en la hilera.
            val propio = ult[0]
            val hojas = (propio?.padre as? GrupoUi)?.hojas()
            val propioHoja = ultHoja[0]?.takeIf { hoja -> hojas?.any { it === hoja } == true }
            val bx = (propioHoja as? ConSitio)?.sitio
            val px = if (bx != null) ep.x - bx.left else ep.x
            // NaN marks "no anchor leaf", which later selects the horizontal-only branch.
            val py = if (bx != null) ep.y - bx.top else Float.NaN
            val px0 = ultXY[0]
            val py0 = ultXY[1]
            // Hermano previo del elemento en su hilera; se compara con la hoja registrada.
            val idx = (hojas?.indexOfFirst { it === propio } ?: -1)
            // True when the previous sibling is still the leaf recorded last pass, and also when
            // there is no row, since both sides are then null; a true value suppresses the
            // refocus.
            val saltoRemoto = hojas?.getOrNull(idx - 1) === propioHoja
            // This must run after px, py and saltoRemoto are computed, because it overwrites the
            // previous leaf and position they compare against.
            ultHoja[0] = hojas?.getOrNull(idx - 1)
            val bx2 = (ultHoja[0] as? ConSitio)?.sitio
            ultXY[0] = if (bx2 != null) ep.x - bx2.left else ep.x
            ultXY[1] = if (bx2 != null) ep.y - bx2.top else Float.NaN
            if (propio != null && nav.foco === propio && !px0.isNaN()) {
                // Salto de al menos media caja respecto de la posición anterior.
                if (bx != null && !py0.isNaN()) {
                    val subioAlgo = py - py0 >= c.size.height / 2f
                    // With width 200, a move from px0 = 10 to px = 120 gives 110, which is at
                    // least 100, so it counts as a jump.
                    if ((subioAlgo || !(px - px0 < c.size.width / 2f)) && !saltoRemoto) {
                        // The refocus runs as a coroutine in the navigator's scope because it
                        // cannot suspend inside this layout callback.
                        nav.alcance.launch { enfocar(propio, nav, propioHoja) }
                    }
                } else if (py0.isNaN() && !(px - px0 < c.size.width / 2f)) {
                    // Sin coordenada vertical previa: solo cuenta el desplazamiento horizontal.
                    nav.alcance.launch { alcanzarFila(propio, nav, px0, c) }
                }
            }
        }
        .background(Piel.TARJETA, RoundedCornerShape(10.dp))
        .then(
            if (buscando) Modifier.background(Piel.ROSA.copy(alpha = alfa), RoundedCornerShape(10.dp))
            else Modifier
        )
        .border(if (buscando) 1.5.dp else 1.dp, if (buscando) Piel.ROSA else Piel.BORDE, RoundedCornerShape(10.dp))
        .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (buscando) CircularProgressIndicator(Modifier.size(36f.aEscala()), color = Piel.ROSA, strokeWidth = 3.dp)
        else Icon(Icons.Filled.Add, null, tint = Piel.TEXTO, modifier = Modifier.size(36f.aEscala()))
        Texto(if (buscando) "Buscando…" else "Ver más", 14f, Piel.TEXTO, FontWeight.Bold)
    }
}
