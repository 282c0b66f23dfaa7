package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.PersonSearch
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Medidas
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GenerosChips(
    estado: EstadoExplorar,
    generos: List<String>,
    f: FiltrosExplorar,
    scope: FlowRowScope,
) {
    // Shows every genre while the list is open, otherwise only the selected ones.
    val ver = if (estado.generosAbiertos) generos else f.generos
    // Each tap toggles the genre in f.generos. While the list is closed, only selected genres
    // show, so tapping one removes its chip.
    ver.forEach { g ->
        Chip(
            texto = Generos.etiqueta(g),
            seleccionado = f.generos.contains(g),
            onClick = {
                val nuevos = if (f.generos.contains(g)) f.generos - g else f.generos + g
                poner(estado, f.copy(generos = nuevos))
            },
            descripcion = g,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ValoracionSegunFila(
    f: FiltrosExplorar,
    estado: EstadoExplorar,
) {
    // remember(estado) keeps one lambda until estado changes.
    val setVal = remember(estado) { { nuevo: FiltrosExplorar -> poner(estado, nuevo) } }
    ValoracionEIdioma(f, setVal)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.IdiomaFila(
    f: FiltrosExplorar,
    estado: EstadoExplorar,
) {
    val setI = remember(estado) { { nuevo: FiltrosExplorar -> poner(estado, nuevo) } }
    ValoracionEIdioma(f, setI)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PersonasColumna(
    estado: EstadoExplorar,
    dp: Float,
    medidas: Medidas,
    scope: CoroutineScope,
    f: FiltrosExplorar,
    buscarJob: MutableState<Job?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NavFilaPartida(titulo = "personas", horizontalPadding = 12.dp, contenido = { PersonasContenido(estado, dp, medidas, scope, f, buscarJob, this) })
        // The suggestions row is composed only while there is at least one suggestion.
        if (estado.sugeridas.isNotEmpty()) {
            NavFilaPartida(titulo = "sugeridas", horizontalPadding = 8.dp, contenido = { SugeridasContenido(estado, f) })
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PersonasContenido(
    estado: EstadoExplorar,
    dp: Float,
    medidas: Medidas,
    scope: CoroutineScope,
    f: FiltrosExplorar,
    buscarJob: MutableState<Job?>,
    scope2: FlowRowScope,
) {
    // Caps the field at 400 scaled by dp or the width left after both margins and 16 more,
    // whichever is smaller, then divides by dp again. With dp 2, ancho 1080 and margen 24 this is
    // min(800, 1016) = 800, passed as 400.
    val anchoPx = min(400f * dp, medidas.ancho - medidas.margen * 2 - 16)
    Campo(
        etiqueta = "Añadir persona (actor, director...)",
        valor = estado.persona,
        onChange = {
            estado.persona = it
            // A new search replaces the one still running.
            buscarJob.value?.cancel()
            buscarJob.value = scope.launch { buscarSugerencias(it, estado, f) }
        },
        anchoPx = anchoPx / dp,
        icono = Icons.Rounded.PersonSearch,
        accion = "Añadir persona",
        onEnter = {
            val primera = estado.sugeridas.firstOrNull()
            if (primera != null) {
                // Reads estado.f when Enter is pressed, not the f this composable received, and
                // adds only the first suggestion. With no suggestions, Enter does nothing.
                poner(estado, estado.f.copy(personas = estado.f.personas + primera))
                // Clearing the text and the suggestions empties estado.sugeridas, which hides the
                // "sugeridas" row.
                estado.persona = ""
                estado.sugeridas = emptyList()
            }
        },
        unaLinea = true,
    )
    // Removing a person drops every entry with that id, not just the tapped one.
    f.personas.forEach { (id, nombre) ->
        Chip(
            texto = nombre,
            seleccionado = true,
            onClick = {
                val nuevas = f.personas.filterNot { it.first == id }
                poner(estado, f.copy(personas = nuevas))
            },
            iconoCerrar = Icons.Default.Close,
            descripcion = "Quitar a $nombre",
        )
    }
}

@Composable
private fun SugeridasContenido(
    estado: EstadoExplorar,
    f: FiltrosExplorar,
) {
    sugeridasContenido(estado, f)
}
