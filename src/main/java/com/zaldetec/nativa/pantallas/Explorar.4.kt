package com.zaldetec.nativa.pantallas

import androidx.activity.compose.BackHandlerKt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.SizeKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSizeKt
import androidx.compose.ui.unit.dp
import coil3.network.ConnectivityCheckerKt
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Mobile delegates the whole header to ArribaMovil; otherwise a header row is shown, with the Tipo
 * and Años modules only while the filter panel is open.
 */
@Composable
private fun ColumnaExplorar(
    ui: GrupoUi, medidas: Medidas, filtros: FiltrosExplorar, estado: EstadoExplorar,
    scope: CoroutineScope, anios: List<Int>, anio: Int, cUlt: Float, sep: Float, state: MutableState<Job?>,
) {
    Column(
        modifier = Modifier.grupo(ui),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        if (medidas.movil) {
            ArribaMovil(filtros, { poner(estado, it) }, { buscar(medidas, estado, scope, state) },
                anios, anio, cUlt)
        } else {
            // Registers the header's position so the filter panel can measure itself against it
            Row(Modifier.ensanchar(cUlt.dp).onGloballyPositioned { PanelFiltros.trozoCab = it; PanelFiltros.medir() },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Texto("Explorar", 30f, Piel.TEXTO, FontWeight.ExtraBold)
                Texto(estado.cuenta, 13f, Piel.TENUE)
                Spacer(Modifier.weight(1f))
                NavFila(id = "cabecera", gap = 12.dp) {
                    ControlesOrden(filtros, estado, medidas, scope, state)
                }
            }

            if (estado.abiertos) {
                // The gap scales with sep, so sep = 0.5 gives 16dp between modules.
                Row(Modifier.padding(top = cUlt.dp), horizontalArrangement = Arrangement.spacedBy((32f * sep).dp), verticalAlignment = Alignment.Top) {
                    Modulo("Tipo") { FiltroTipo(filtros, estado) }
                    Modulo("Años") { FiltroAnios(filtros, estado, anio, anios) }
                }
            }
        }
    }
}

@Composable
private fun ControlesOrden(
    filtros: FiltrosExplorar, estado: EstadoExplorar,
    medidas: Medidas, scope: CoroutineScope, state: MutableState<Job?>,
) {
    val etiquetas = ORDENES.map { it.second }; val i = ORDENES.indexOfFirst { it.first == filtros.orden }
    // indexOfFirst gives -1 when filtros.orden is not in ORDENES, so the selector falls back to
    // the first entry.
    Selector("Ordenar por", etiquetas, if (i >= 0) i else 0, {
        // Picking an order also resets the direction: ascending only for "titulo", descending for
        // every other key.
        poner(estado, filtros.copy(orden = ORDENES[it].first, asc = ORDENES[it].first == "titulo"))
        // While the filter panel is open the change is only stored and no search runs here; with
        // it closed the search starts at once.
        if (!estado.abiertos) buscar(medidas, estado, scope, state)
    }, maxWidth = 161f)
    Boton(
        if (filtros.asc) "Ascendente (pulsa para descendente)" else "Descendente (pulsa para ascendente)",
        { poner(estado, filtros.copy(asc = !filtros.asc)); if (!estado.abiertos) buscar(medidas, estado, scope, state) },
        if (filtros.asc) BackHandlerKt.getArrowUpward() else IntSizeKt.getArrowDownward(), Estilo.ICONO, "Sentido",
    )
    // Toggling the panel changes only estado.abiertos and never starts a search.
    Boton(
        if (estado.abiertos) "Ocultar filtros" else "Mostrar filtros",
        { estado.abiertos = !estado.abiertos },
        if (estado.abiertos) LazyListKt.getExpandLess() else BackHandlerKt.getExpandMore(), Estilo.TENUE, "Plegar filtros",
    )
}

@Composable
private fun FiltroTipo(filtros: FiltrosExplorar, estado: EstadoExplorar) {
    NavFila(
        Modifier.background(Color(0x1AFFFFFF), RoundedCornerShape(12.dp)).grupoDeCristal(RoundedCornerShape(12.dp)).border(1.dp, Piel.BORDE, RoundedCornerShape(12.dp)).padding(4.dp, 0.dp, 4.dp, 0.dp),
        "tipo", gap = 2.dp,
    ) {
        // Each value is compared against filtros.tipo, so exactly one segment shows as selected
        // when tipo holds one of these three strings.
        listOf(Triple("ambas", "Todo", SizeKt.getApps()), Triple("pelicula", "Películas", MathKt.getMovie()), Triple("serie", "Series", ConnectivityCheckerKt.getTv())).forEach { (valor, label, ic) ->
            // Duration only applies to movies; other types reset it
            Segmento(label, ic, filtros.tipo == valor) { poner(estado, filtros.copy(tipo = valor, duracion = if (valor == "pelicula") filtros.duracion else 0)) }
        }
    }
}
