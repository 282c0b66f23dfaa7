package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.Similares
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.controlOCristal

// Header of the crew section: title plus a round button that expands or collapses it
@Composable
private fun EquipoIcono(f: Float, open: MutableState<Boolean>, scope: BoxScope, m: Boolean) {
    Row(Modifier.padding(12.dp, 2.dp, 2.dp, 2.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        Texto("Equipo", 20f, Piel.TEXTO, FontWeight.Bold)
        Box(
            Modifier.size((32f * f).dp)
                .controlOCristal(CircleShape, Color(0x22FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (open.value) Icons.Default.Remove else Icons.Default.Add,
                null,
                Modifier.size(aEscala(20f)),
                tint = Piel.TEXTO
            )
        }
    }
}

// One row per job: the job name in a fixed-width column, followed by the people who held it
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EquipoPares(list: List<Pair<String, List<Gente>>>, f: Float, app: App, scope: ColumnScope) {
    list.forEach { (oficio, personas) ->
        Row(Modifier, Arrangement.Start, Alignment.Top) {
            // Fixed width, so every job's people start at the same offset across rows.
            Box(Modifier.width((170f * f).dp).padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
                Texto(oficio, 13f, Piel.TENUE)
            }
            NavFilaPartida(null, "oficio $oficio", 8, 0f, null) {
                FlowRow { EquipoPersonas(personas, app, this) }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EquipoPersonas(list: List<Gente>, app: App, scope: FlowRowScope) {
    // Keeps list order. An empty list leaves the row blank.
    list.forEach { PersonaPequena(app, it) }
}

@Composable
private fun EstadoDeEnlaces(vivo: Enlaces.EnVivo) {
    // Progress while links load, or the collected failures once loading finished with no links
    val texto = when {
        // With links already found, progress text shows only while some are still being probed,
        // and never when carga is null.
        vivo.enlaces.isNotEmpty() -> if (vivo.probando > 0) vivo.carga else null
        // Still loading with no links yet: falls back to a fixed message when carga is null.
        !vivo.completa -> vivo.carga ?: "Mirando los addons..."
        else -> vivo.fallos.joinToString(" · ") { "${it.first}: ${it.second}" }
            .ifEmpty { "No hay enlaces de esta película." }
    }
    if (texto != null) {
        // Red marks only the final state with no links at all, whether listing failures or the
        // empty message. Progress stays muted.
        Texto(texto, 13f, if (vivo.completa && vivo.enlaces.isEmpty()) Piel.ROJO else Piel.TENUE, maxLines = 2)
    }
}

@Composable
private fun FilaSimilares(app: App, tipo: String, f: Float) {
    // Keyed on tipo, so a new tipo resets to null and the previous list is not shown while the
    // next one loads.
    val lista = remember(tipo) { mutableStateOf<List<Obra>?>(null) }
    // Restarts when tipo changes, cancelling the previous lookup.
    LaunchedEffect(tipo) { lista.value = Similares.de(tipo) }
    // Nothing is shown until the list arrives, nor when it comes back empty
    val items = lista.value?.ifEmpty { null } ?: return
    Column(Modifier.padding(f.dp, 18.dp, f.dp, 18.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Texto("Similares", 20f, Piel.TEXTO, FontWeight.Bold)
        RejillaOFila("similares", misc = "similares|$tipo") {
            SimilaresContenido(items, app)
        }
    }
}
