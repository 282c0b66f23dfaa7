package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterAltOff
import androidx.compose.material.icons.rounded.PersonAddAlt1
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.encendidoOCristal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Chips de personas sugeridas: al elegir una se suma a los filtros y se vacían las sugerencias. */
@Composable
internal fun FlowRowScope.SugerenciasPersonas(explorar: EstadoExplorar, f: FiltrosExplorar) {
    for (pair in explorar.sugeridas) {
        Chip(
            pair.second,
            false,
            {
                // The chosen person is appended to a copy of the filters and the whole object is
                // replaced, so the old filter value is never changed in place.
                poner(explorar, f.copy(personas = f.personas + pair))
                // Emptying the query and the suggestions removes these chips once a person has
                // been added.
                explorar.persona = ""
                explorar.sugeridas = emptyList()
            },
            Icons.Rounded.PersonAddAlt1,
        )
    }
}

/** Guarda la posición del trozo inferior del panel de filtros y lo vuelve a medir. */
internal fun medirTrozoAbajo(coordenadas: LayoutCoordinates) {
    // The coordinates must be stored before measuring, so the panel measures against the latest
    // layout.
    PanelFiltros.trozoAbajo = coordenadas
    PanelFiltros.medir()
}

@Composable
internal fun RowScope.BotonesBuscar(
    medidas: Medidas,
    explorar: EstadoExplorar,
    scope: CoroutineScope,
    state: MutableState<*>,
) {
    Boton("Buscar", { buscar(medidas, explorar, scope, state) }, Icons.Rounded.Search, Estilo.ROSA)
    Boton(
        "Limpiar filtros",
        {
            // Resetting the filters, the results, the count and the person search together leaves
            // no stale results showing after the filters are cleared.
            explorar.f = FiltrosExplorar()
            explorar.buscado = null
            explorar.obras.clear()
            explorar.cuenta = ""
            explorar.persona = ""
            explorar.sugeridas = emptyList()
        },
        Icons.Rounded.FilterAltOff,
        Estilo.TENUE,
    )
}

/** Carteles de los resultados y, si quedan páginas o se está buscando, la caja "ver más". */
@Composable
internal fun FlowRowScope.ResultadosExplorar(
    explorar: EstadoExplorar,
    scope: CoroutineScope,
    app: App,
    cabecera: Cabecera,
) {
    for (obra in explorar.obras) {
        Cartel(
            obra,
            alEnfocar = { cabecera.obra = obra },
            conTitulo = true,
            alElegir = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) },
        )
    }
    // The box is shown while a search runs, even with no more pages left, but never over an empty
    // result list.
    if ((explorar.fuente?.hayMas == true || explorar.buscando) && explorar.obras.isNotEmpty()) {
        CajaVerMas(explorar.buscando) {
            // The box stays visible during a load, so this check stops a second page load from
            // starting while one is running.
            if (!explorar.buscando) {
                scope.launch { explorar.cargarMas() }
            }
        }
    }
}

/**
 * Callers pass a whole new filter object; this replaces the current one outright.
 */
internal fun poner(explorar: EstadoExplorar, f: FiltrosExplorar) {
    explorar.f = f
}

@Composable
private fun Segmento(
    label: String,
    icon: ImageVector,
    active: Boolean,
    width: String = label,
    onClick: () -> Unit,
) {
    Enfocable(width, radio = 8, selected = active, onClick = onClick) { _ ->
        Row(
            modifier = (if (active) Modifier.encendidoOCristal(RoundedCornerShape(8.dp)) else Modifier)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(aEscala(16f)),
                tint = if (active) Color.White else Piel.TEXTO,
            )
            Texto(
                label,
                13f,
                if (active) Color.White else Piel.TEXTO,
                FontWeight.SemiBold,
                centrado = false,
                sombra = active,
            )
        }
    }
}
