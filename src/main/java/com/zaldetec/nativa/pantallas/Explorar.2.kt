package com.zaldetec.nativa.pantallas

import androidx.activity.compose.BackHandlerKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyListKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSizeKt
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Texto

/** Cabecera móvil del explorador: título, recuento, orden y, con los filtros abiertos, sus módulos. */
private fun ArribaMovil(
    filtros: FiltrosExplorar,
    onCambio: (FiltrosExplorar) -> Unit,
    onAplicar: () -> Unit,
    anios: List<Int>,
    numFiltros: Int,
    margen: Float,
    composer: Composer?,
    changedMask: Int,
    defaultsMask: Int
) {
    val composerImpl = composer as ComposerImpl
    composerImpl.startRestartGroup(-1860012720)
    var dpMargin = margen
    // Marcas de cambio de cada parámetro para decidir si se puede saltar la recomposición
    var dirty: Int
    // A parameter is compared only when the caller hasn't already reported whether it changed.
    if ((changedMask and 6) == 0) {
        dirty = (if (composerImpl.changedInstance(filtros)) 4 else 2) or changedMask
    } else {
        dirty = changedMask
    }
    if ((changedMask and 0x30) == 0) {
        dirty = dirty or (if (composerImpl.changedInstance(onCambio)) 32 else 16)
    }
    if ((changedMask and 0x180) == 0) {
        dirty = dirty or (if (composerImpl.changedInstance(onAplicar)) 256 else 128)
    }
    if ((changedMask and 0xC00) == 0) {
        dirty = dirty or (if (composerImpl.changedInstance(anios)) 2048 else 1024)
    }
    if ((changedMask and 0x6000) == 0) {
        dirty = dirty or (if (composerImpl.changed(numFiltros)) 16384 else 8192)
    }
    // When the margin uses its default, it is marked as static and no comparison is made. Its
    // value becomes 0 inside the executed body.
    val margenPorDefecto = defaultsMask and 0x20
    if (margenPorDefecto != 0) {
        dirty = dirty or 0x30000
    } else if ((0x30000 and changedMask) == 0) {
        dirty = dirty or (if (composerImpl.changed(dpMargin)) 131072 else 65536)
    }
    // The body runs unless every parameter is reported unchanged. If skipped, the previous output
    // is kept through skipToGroupEnd.
    if (composerImpl.shouldExecute((dirty and 0x12493) != 74898, dirty and 1)) {
        if (margenPorDefecto != 0) {
            dpMargin = 0.0f
        }
        val estadoExplorar = EstadoExplorar
        val modifierEnsanchar = ensanchar(Modifier, dpMargin)
        val vertical = Alignment.CenterVertically
        val measurePolicy = rowMeasurePolicy(Arrangement.spacedBy(10.dp), vertical, composerImpl, 54)
        val hashCode = composerImpl.compositeKeyHashCode.hashCode()
        val localMap = composerImpl.currentCompositionLocalMap
        val materializeModifier = composerImpl.materializeModifier(modifierEnsanchar)
        val constructor = ComposeUiNode.Constructor
        composerImpl.startReusableNode()
        if (composerImpl.inserting) {
            composerImpl.createNode(constructor)
        } else {
            composerImpl.useNode()
        }
        Updater<ComposeUiNode>(composerImpl).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        Updater<ComposeUiNode>(composerImpl).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written to the node only when the node is new or the remembered hash
        // differs. This avoids rewriting it on each recomposition.
        if (composerImpl.inserting || composerImpl.rememberedValue() != hashCode) {
            composerImpl.updateRememberedValue(hashCode)
            composerImpl.apply(hashCode, setHash)
        }
        Updater<ComposeUiNode>(composerImpl).set(materializeModifier, ComposeUiNode.SetModifier)
        val piel = Piel
        Texto("Explorar", 24.0f, piel.TEXTO, FontWeight.ExtraBold, null, 0, false, null, false, null, false, false, false, 0, false, composerImpl, 3126, 0, 32752)
        Texto(estadoExplorar.cuenta, 13.0f, piel.TENUE, null, null, 1, false, null, false, null, false, false, false, 0, false, composerImpl, 196656, 0, 32728)
        composerImpl.endNode()
        // Número de filtros activos, mostrado en el botón de filtros
        val activos = listOf(
            filtros.tipo != "ambas",
            !filtros.generos.isEmpty(),
            filtros.desde != null || filtros.hasta != null,
            filtros.nota > 0.0,
            filtros.votos > 0,
            filtros.idioma.length > 0,
            filtros.duracion > 0,
            !filtros.personas.isEmpty()
        ).count { it }
        val modifierMedida = ensanchar(Modifier, dpMargin)
        // The measuring callback captures nothing from the parameters, so it is created once and
        // kept. This keeps the onGloballyPositioned modifier identical across recompositions.
        var alMedir = composerImpl.rememberedValue()
        if (alMedir == Composer.Empty) {
            alMedir = { coordinates: LayoutCoordinates -> alMedirCabecera(coordinates) }
            composerImpl.updateRememberedValue(alMedir)
        }
        val modifierOnGloballyPositioned = modifierMedida.onGloballyPositioned(alMedir as (LayoutCoordinates) -> Unit)
        NavFila(
            modifierOnGloballyPositioned, "cabecera", false, null, false, 8, null, false,
            rememberComposableLambda(-1706917648, true, { scope: RowScope, filaComposer: Composer, changed: Int ->
                filaCabecera(onCambio, filtros, estadoExplorar, onAplicar, activos, scope, filaComposer, changed)
            }, composerImpl),
            composerImpl, 100859952, 220
        )
        // With the filters closed, the restart scope is closed and registered here and the
        // function returns early, so the filter modules are never composed.
        if (!estadoExplorar.abiertos) {
            composerImpl.endRestartGroup()?.updateScope { nextComposer, _ ->
                ArribaMovil(filtros, onCambio, onAplicar, anios, numFiltros, dpMargin, nextComposer, updateChangedFlags(changedMask or 1), defaultsMask)
            }
            return
        }
        // Only the first module gets the margin as top padding. It separates the modules from the
        // header row.
        Modulo("Tipo", Modifier.padding(top = Dp(dpMargin)), rememberComposableLambda(284953259, true, { moduloComposer: Composer, changed: Int ->
            moduloTipo(onCambio, filtros, moduloComposer, changed)
        }, composerImpl), composerImpl, 390, 0)
        Modulo("Años", null, rememberComposableLambda(328172948, true, { moduloComposer: Composer, changed: Int ->
            moduloAnios(filtros, onCambio, numFiltros, anios, moduloComposer, changed)
        }, composerImpl), composerImpl, 390, 2)
    } else {
        composerImpl.skipToGroupEnd()
    }
    // The scope re-invokes this function with the same arguments. The changed mask gets its lowest
    // bit set so the next run isn't skipped.
    val scopeEndRestartGroup = composerImpl.endRestartGroup()
    if (scopeEndRestartGroup == null) {
        return
    }
    scopeEndRestartGroup.updateScope { nextComposer, _ ->
        ArribaMovil(filtros, onCambio, onAplicar, anios, numFiltros, dpMargin, nextComposer, updateChangedFlags(changedMask or 1), defaultsMask)
    }
}

/**
 * Runs on every layout pass of the header. It stores the latest coordinates before measuring so
 * the panel works from the current header position.
 */
private fun alMedirCabecera(coordinates: LayoutCoordinates) {
    val panel = PanelFiltros
    panel.trozoCab = coordinates
    panel.medir()
}

private fun filaCabecera(onCambio: (FiltrosExplorar) -> Unit, filtros: FiltrosExplorar, estado: EstadoExplorar, onAplicar: () -> Unit, activos: Int, scope: RowScope, composer: Composer, changed: Int) {
    val composerImpl = composer as ComposerImpl
    if (composerImpl.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        val etiquetas = getORDENES().map { it.second }
        val posicion = getORDENES().indexOfFirst { it.first == filtros.orden }
        // indexOfFirst gives -1 when the current order isn't in the list. Clamping to 0 makes the
        // selector show the first entry instead of an invalid index.
        val indice = posicion.coerceAtLeast(0)
        val cambioOrden = composerImpl.changed(onCambio) or composerImpl.changedInstance(filtros) or composerImpl.changedInstance(estado) or composerImpl.changed(onAplicar)
        var alElegir = composerImpl.rememberedValue()
        // The callback is rebuilt whenever a captured value changes. Otherwise it would keep
        // calling with stale filters or state.
        if (cambioOrden || alElegir == Composer.Empty) {
            val nuevoAlElegir: (Int) -> Unit = { elegido -> alElegirOrden(onCambio, filtros, estado, onAplicar, elegido) }
            composerImpl.updateRememberedValue(nuevoAlElegir)
            alElegir = nuevoAlElegir
        }
        Selector("Ordenar por", etiquetas, indice, alElegir as (Int) -> Unit, 150.0f, false, null, false, composerImpl, 24582, 224)
        val textoSentido = if (filtros.asc) "Ascendente (pulsa para descendente)" else "Descendente (pulsa para ascendente)"
        val cambioSentido = composerImpl.changed(onCambio) or composerImpl.changedInstance(filtros) or composerImpl.changedInstance(estado) or composerImpl.changed(onAplicar)
        var alPulsarSentido = composerImpl.rememberedValue()
        if (cambioSentido || alPulsarSentido == Composer.Empty) {
            val nuevoAlPulsar: () -> Unit = { alCambiarSentido(onCambio, filtros, estado, onAplicar) }
            composerImpl.updateRememberedValue(nuevoAlPulsar)
            alPulsarSentido = nuevoAlPulsar
        }
        Boton(textoSentido, alPulsarSentido as () -> Unit, if (filtros.asc) BackHandlerKt.getArrowUpward() else IntSizeKt.getArrowDownward(), Estilo.ICONO, "Sentido", null, false, null, null, false, false, null, null, 0, null, false, composerImpl, 27648, 0, 65504)
        // Each criterion counts once. For example, a year range with both ends set, plus one
        // genre, gives "Filtros · 2".
        val etiquetaFiltros = if (activos > 0) "Filtros · " + activos else "Filtros"
        val cambioEstado = composerImpl.changedInstance(estado)
        var alPlegar = composerImpl.rememberedValue()
        if (cambioEstado || alPlegar == Composer.Empty) {
            alPlegar = { plegarFiltros(estado) }
            composerImpl.updateRememberedValue(alPlegar)
        }
        Boton(etiquetaFiltros, alPlegar as () -> Unit, if (estado.abiertos) LazyListKt.getExpandLess() else BackHandlerKt.getFilterList(), if (estado.abiertos) Estilo.ROSA else Estilo.CONTORNO, "Plegar filtros", null, false, null, null, false, false, null, null, 0, null, false, composerImpl, 24576, 0, 65504)
    } else {
        composerImpl.skipToGroupEnd()
    }
}

private fun alElegirOrden(onCambio: (FiltrosExplorar) -> Unit, filtros: FiltrosExplorar, estado: EstadoExplorar, onAplicar: () -> Unit, indice: Int) {
    // Picking an order resets the direction: "titulo" starts ascending and every other order
    // starts descending, whatever the previous direction was.
    onCambio(filtros.copy(orden = getORDENES()[indice].first, asc = getORDENES()[indice].first == "titulo"))
    // Changes apply at once only while the filter panel is closed. With it open they stay in the
    // draft filters until the panel's own apply action runs.
    if (!estado.abiertos) {
        onAplicar()
    }
}

private fun alCambiarSentido(onCambio: (FiltrosExplorar) -> Unit, filtros: FiltrosExplorar, estado: EstadoExplorar, onAplicar: () -> Unit) {
    onCambio(filtros.copy(asc = !filtros.asc))
    // Same rule as for the order: apply immediately only when the panel is closed.
    if (!estado.abiertos) {
        onAplicar()
    }
}
