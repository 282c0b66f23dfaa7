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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.SizeKt
import androidx.compose.ui.graphics.Color
import coil3.network.ConnectivityCheckerKt
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material.icons.rounded.JoinFull
import androidx.compose.material.icons.rounded.JoinInner
import com.zaldetec.nativa.ui.Chip
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.PersonSearch
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.Campo
import kotlin.math.min
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.FilterAltOff
import androidx.compose.material.icons.rounded.PersonAddAlt1
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.encendidoOCristal
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.layout.layout
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Tmdb

// Ordenación disponible.
private val ORDENES_TODOS = listOf(
    "popularidad" to "Popularidad", "nota" to "Nota", "fecha" to "Fecha de estreno",
    "votos" to "Nº de votos", "titulo" to "Título", "recaudacion" to "Recaudación",
)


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

/** Bloque con un texto y, si se da, un contenido debajo. */
@Composable
private fun Modulo(texto: String, modifier: Modifier = Modifier, extra: (@Composable () -> Unit)? = null) {
    Column(
        modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(texto, style = MaterialTheme.typography.bodyLarge)
        extra?.invoke()
    }
}

/**
 * La pantalla «Explorar» entera: panel de filtros y la rejilla con los
 * resultados, con la previa al lado si no es móvil. La lógica vive en
 * [EstadoExplorar] y [Descubridor].
 *
 * Parámetros:
 *   app   : la app; se pasa a los filtros y a la rejilla.
 */
@Composable
fun PantallaExplorar(app: App) {
    val m = LocalMedidas.current; val escala = LocalEscala.current
    // EstadoExplorar is used without being built, so filters and results outlive this composition.
    val e = EstadoExplorar                                 // la caja de trabajo
    val alma = rememberCoroutineScope()                    // para lanzar y cancelar búsquedas
    val previa = remember { Cabecera() }                   // la previa que se reusa
    var pronto by remember { mutableStateOf<Job?>(null) }  // temporizador del debounce
    var tarea by remember { mutableStateOf<Job?>(null) }
    /** Relanza la búsqueda tras pausa (anti-spam por tecleo/selección). */
    fun buscar() {
        if (m.movil) e.abiertos = false       // En móvil el panel cede la pantalla a los resultados.
        pronto?.cancel()
        pronto = alma.launch {
            delay(350L)
            // The turn advances only after the pause, so a keystroke that cancels during the delay
            // leaves the current turn, count and results untouched.
            e.turno++
            val mio = e.turno
            // The list is emptied before the first page arrives, so old and new results never mix.
            e.cuenta = "Buscando..."; e.buscando = true; e.obras.clear()
            try {
                val fuente = Descubridor(e.f).also { e.fuente = it }
                // Stores the filters these results belong to. hayPendiente compares it with the
                // filters being edited.
                e.buscado = e.f
                e.obras += fuente.mas(15)
                // The count uses the singular only for exactly one result. Zero also takes the
                // plural.
                e.cuenta = if (fuente.total == 1) "1 resultado" else "${conMiles(fuente.total)} resultados"
            } catch (t: Throwable) {
                // Only the newest search may clear the state. Cancellation also lands here, and a
                // search cancelled after its own turn++ still owns the turn until the next one
                // passes its delay. Rethrowing keeps the error or cancellation propagating.
                if (e.turno == mio) { e.buscando = false; e.cuenta = ""; e.buscado = null }
                throw t
            } finally {
                // Once a newer search has taken the turn, this one leaves the spinner flag alone.
                if (e.turno == mio) e.buscando = false
            }
        }
    }
    // Before any search, buscado is null and nothing counts as pending. After one, any change to
    // the filters makes the results stale until «Buscar» is pressed again.
    val hayPendiente = e.buscado != null && e.buscado != e.f
    val seMuestra = when {
        e.buscado == null && e.obras.isEmpty() -> "Elige qué buscar (tipo, años, géneros, nota, orden o una persona) y pulsa «Buscar»."
        hayPendiente -> "Pulsa «Buscar» para ver lo que cumple estos filtros."
        // The !buscando check stops "nothing matches" from showing while a search has just emptied
        // the list and is still waiting.
        e.buscado != null && e.obras.isEmpty() && !e.buscando -> "Nada cumple esos filtros."
        else -> ""
    }
    // The callbacks below copy from this snapshot of the filters taken at composition time. Each
    // change starts from what the screen is currently showing.
    val f = e.f
    val hoy = LocalDate.now().year
    // null comes first and means no year limit. It is followed by next year down to 1900, so the
    // list holds hoy − 1900 + 3 entries.
    val anios = listOf(null) + ((hoy + 1) downTo 1900).toList()

  Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
    Column(
        Modifier
            .weight(1f).fillMaxHeight()
            .rebote().correVertical("explorar")
            .hueco()
    ) {
     NavColumna(nombre = "explorar") {
        val grupo = rememberGrupo(Tipo.COLUMNA, "filtros", false, true)
        // ── Panel de filtros ──
        Dentro(grupo) {
            Row(Modifier.fillMaxWidth(),
                Arrangement.spacedBy(m.sep / 2f),
                Alignment.CenterVertically) {
                Boton(variante = VarianteBoton.Relleno, onClick = { e.abiertos = !e.abiertos }) { Icono(Icons.Filled.FilterList) }
                // Resets every filter to its defaults and searches again straight away.
                Atajar({ e.f = FiltrosExplorar(); buscar() }) { Icon(Icons.Filled.Clear, null) }
                Text(e.cuenta, maxLines = 1)
                Boton(variante = VarianteBoton.Relleno, onClick = { buscar() }) { Icono(Icons.Filled.Search) }
            }
            // EXCLUIR EVENTOS + PERSONA
            Fila {
                Modulo("Excluir eventos") {
                    Casilla(checked = f.sinEventos, onChecked = { e.f = f.copy(sinEventos = it); buscar() },
                        label = { Text("Quitar eventos especiales") })
                }
                Modulo("Persona") {
                    Column {
                        emparejado(app, Prop.ACTOR)
                        emparejado(app, Prop.DIRECTOR)
                        emparejado(app, Prop.COMPOSITOR)
                    }
                }
            }
            // GÉNEROS
            Fila {
                Modulo("Géneros (mínimo %)") { Propuneo(::buscar) }
            }
            // AÑOS
            Fila {
                Modulo("Años") {
                    Row(Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(m.sep / 2f),
                        Alignment.CenterVertically) {
                        Text("Año mínimo:")
                        Etiqueta(
                            Selector(etiquetaAnio(f.desde), anios, { etiquetaAnio(it) }, { e.f = f.copy(desde = it); buscar() }),
                            modTexto = Modifier.widthIn(max = m.anchoMaxSelector),
                            variante = VarianteEtiqueta.Color, icono = Icons.Filled.FilterList)
                        Text("Año máximo:")
                        Etiqueta(
                            Selector(etiquetaAnio(f.hasta), anios, { etiquetaAnio(it) }, { e.f = f.copy(hasta = it); buscar() }),
                            modTexto = Modifier.widthIn(max = m.anchoMaxSelector),
                            variante = VarianteEtiqueta.Color, icono = Icons.Filled.FilterList)
                    } // /Fila
                } // /Modulo Años
            }  // /Fila Años
            // NOTA
            Fila {
                Modulo("Nota media") {
                    Row(Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(m.sep / 2f),
                        Alignment.CenterVertically) {
                        Text("Mínima:")
                        Etiqueta(
                            Selector(etiquetaNota(f.nota), Notas, { if (it == null) "(ninguna)" else Decimales.formatear(it, 1) }, { e.f = f.copy(nota = it); buscar() }),
                            modTexto = Modifier.widthIn(max = m.anchoMaxSelector),
                            variante = VarianteEtiqueta.Color,
                            icono = Icons.Filled.FilterList)
                    } // /Fila
                    Casilla(
                        checked = f.notaVotadas, onChecked = { e.f = f.copy(notaVotadas = it); buscar() },
                        label = { Text("Solo obras valoradas") }
                    )
                }
            }
            // ORDEN
            Fila {
                Modulo("ORDENAR POR") {
                    Row(Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(m.sep / 2f),
                        Alignment.CenterVertically) {
                        Text("Ordenar por"); Ordenar(::buscar, Modifier); Direccion(::buscar)
                    } // /Fila
                }  // /Modulo Orden
            }  // /Fila Orden
            if (seMuestra.isNotEmpty()) Modulo(seMuestra)
        }  // /Dentro

        // ── Rejilla de resultados ──
        Column(Modifier.padding(start = m.margen, top = 6.dp, end = m.margen, bottom = 24.dp)) {
            NavRejilla(nombre = "rejilla", huello = m.sepCartel) {
                items(e.obras) { o ->
                    Cartel(
                        tiras = listaCarteles(o, e.obras, true),
                        panel = { CuerpoCartel(o, e.obras, app) },
                        cuerpo = { Box(Modifier.fillMaxSize()) {
                            Presionador(o.id, false, Forma.ROUNDED, null, o.contenido, previa, Modifier.fillMaxSize())
                            if (!modoTactilPlaySim()) SolapaVolver(o.id, o.contenido, o.titulo, true, LocalMedidas.current.mediopadding, Modifier.align(Alignment.BottomEnd))
                        } },
                        modifier = if (!modoTactilPlaySim()) Modifier.hoverBoton(o.id, o.contenido, o.titulo, true) else Modifier,
                        cartelModifier = Modifier.longPresionar {
                            app.navegarObra(o.contenido, o.obras, o.id)
                        }
                    )
                }
                if (e.fuente?.hayMas ?: false) {
                    item(key = "__mas") {
                        Boton(variante = VarianteBoton.Relleno, onClick = {
                            if (!e.cargando) {
                                alma.launch {
                                    // The finally clears the flag even if loading fails or is
                                    // cancelled, so the button can be used again.
                                    e.cargando = true
                                    try {
                                        // The page is dropped if a new search took the turn while
                                        // it loaded. Otherwise a page from the old filters would
                                        // be appended to the new list.
                                        val mio = e.turno
                                        e.fuente?.mas(15)?.let { pagina -> if (e.turno == mio) { e.obras += pagina } }
                                    } finally { e.cargando = false }
                                }
                            }
                        }) {
                            Text(if (e.cargando) "Cargando…" else "Mostrar más")
                        }
                    }
                }
            }
        }
     }  // /NavColumna
    } // cierre de columna principal
    // The side preview is only shown when not on mobile. It shares the previa instance that the
    // posters' Presionador receives.
    if (!m.movil) PanelPrevia(previa)
  } // cierre de row para pantalla total
}  // /PantallaExplorar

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

// Secciones de filtros de Explorar: el rango de años, la cabecera de géneros y los
// segmentos "con todos" / "con alguno".
// Usados aquí, declarados en otra parte de este archivo:
// @Composable fun CabeceraPlegable(titulo: String, abierto: Boolean, nombre: String, alternar: () -> Unit)
// fun poner(estado: EstadoExplorar, filtros: FiltrosExplorar)
// @Composable fun Segmento(etiqueta: String, icono: ImageVector, seleccionado: Boolean, nombre: String, alElegir: () -> Unit)
// fun enfocarTrasPintar(app: App, texto: String)

// Fila de años: el chip "Todos los años" y los selectores "Desde" y "Hasta".
@Composable
private fun filtroAnios(
    filtros: FiltrosExplorar,
    estado: EstadoExplorar,
    anioActual: Int,
    listaAnios: List<Int?>,
) {
    NavFila(nombre = "años", espacio = 10) {
        selectoresAnios(filtros, estado, anioActual, listaAnios)
    }
}

/**
 * Con todos los años elegidos, el chip pasa a la última década (de [anioActual] - 10
 * a [anioActual]); si no, quita el rango. Los selectores solo se habilitan con un rango.
 */
@Composable
private fun RowScope.selectoresAnios(
    filtros: FiltrosExplorar,
    estado: EstadoExplorar,
    anioActual: Int,
    listaAnios: List<Int?>,
) {
    // An empty range, with both bounds null, counts as "all years".
    val todos = filtros.desde == null && filtros.hasta == null

    Chip(
        "Todos los años",
        todos,
        {
            // This toggles. From "all years" it sets the last decade, so with anioActual 2024 the
            // range is 2014 to 2024. Otherwise it clears both bounds.
            val desde = if (todos) anioActual - 10 else null
            val hasta = if (todos) anioActual else null
            poner(estado, filtros.copy(desde = desde, hasta = hasta))
        },
        Icons.Rounded.AllInclusive,
    )

    // Labels keep the order of listaAnios, so the index from alElegir maps straight back to a
    // year. Null entries are shown as "Cualquiera".
    val etiquetas = listaAnios.map { it?.toString() ?: "Cualquiera" }

    Selector(
        etiqueta = "Desde",
        etiquetas = etiquetas,
        posicion = listaAnios.indexOf(filtros.desde),
        alElegir = { poner(estado, filtros.copy(desde = listaAnios[it])) },
        anchoMax = 127f,
        mostrarEnFila = !todos,
    )

    Selector(
        etiqueta = "Hasta",
        etiquetas = etiquetas,
        posicion = listaAnios.indexOf(filtros.hasta),
        alElegir = { poner(estado, filtros.copy(hasta = listaAnios[it])) },
        anchoMax = 127f,
        mostrarEnFila = !todos,
    )
}

/**
 * Cabecera plegable de géneros. Plegada y con varios géneros elegidos, el título
 * indica el modo (con todos / con alguno). Al abrir se enfoca el segmento del modo
 * activo; al cerrar, la propia cabecera.
 */
@Composable
private fun RowScope.cabeceraGeneros(estado: EstadoExplorar, filtros: FiltrosExplorar, app: App) {
    val titulo = if (!estado.generosAbiertos && filtros.generos.size > 1) {
        if (filtros.todos) "Géneros · con todos" else "Géneros · con alguno"
    } else {
        "Géneros"
    }
    CabeceraPlegable(titulo, estado.generosAbiertos, "Géneros") {
        // Read before flipping, so the focus target follows the previous state. Closing focuses
        // the header, and opening focuses the active mode segment.
        val abiertos = estado.generosAbiertos
        estado.generosAbiertos = !abiertos
        // Focus is moved only when navigation is not by touch.
        if (!app.nav.porToque) {
            enfocarTrasPintar(
                app,
                if (abiertos) "Géneros"
                else if (filtros.todos) "géneros: con todos" else "géneros: con alguno",
            )
        }
    }
}

// Modo de combinación de los géneros elegidos: todos a la vez o cualquiera de ellos.
@Composable
private fun RowScope.opcionesAlcance(filtros: FiltrosExplorar, estado: EstadoExplorar) {
    // These names must match the strings passed to enfocarTrasPintar in cabeceraGeneros, or focus
    // on opening finds no segment.
    Segmento(
        "Con todos",
        Icons.Rounded.JoinInner,
        filtros.todos,
        "géneros: con todos",
    ) { poner(estado, filtros.copy(todos = true)) }

    Segmento(
        "Con alguno",
        Icons.Rounded.JoinFull,
        !filtros.todos,
        "géneros: con alguno",
    ) { poner(estado, filtros.copy(todos = false)) }
}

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

private fun fraccionALocal(f: Double): String = (f - 0.05).formatear(1).replace('.', ',')

/**
 * 21 steps, from 0.0 to 10.0 in halves. Step 0 means no filter.
 */
private val NOTAS = (0..20).map { (it * 0.5) to if (it == 0) "Cualquiera" else fraccionALocal(it * 0.5) }

private val VOTOS = listOf(0 to "Cualquiera", 100 to "> 100", 1000 to "> 1K", 5000 to "> 5K", 20000 to "> 20K", 50000 to "> 50K", 200000 to "> 200K")

/** Idiomas que ofrece el filtro de Explorar: código y nombre visible. */
val IDIOMAS_EXPLORAR = listOf("" to "Cualquiera", "en" to "Inglés", "es" to "Español", "ko" to "Coreano", "ja" to "Japonés", "hi" to "Hindi", "fr" to "Francés", "de" to "Alemán", "it" to "Italiano", "tr" to "Turco", "th" to "Tailandés", "sv" to "Sueco", "da" to "Danés")
/**
 * Each entry is (min minutes, max minutes, label).
 */
internal val DURACIONES = listOf(Triple(0, 0, "Cualquiera"), Triple(0, 90, "Hasta 90′"), Triple(90, 120, "90–120′"), Triple(120, 999, "> 120′"))

@Composable
private fun ValoracionEIdioma(f: FiltrosExplorar, alCambiar: (FiltrosExplorar) -> Unit) {
    Modulo("Valoración") {
        // Con TMDb libre la nota mínima se oculta, salvo que ya haya una puesta.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            val an = 127.dp
            if (!Tmdb.esLibre || f.nota > 0) {
                // Matching is an exact Double comparison. A `nota` that is not a half step gives
                // index -1.
                Selector("Nota mínima", NOTAS.map { it.second }, NOTAS.indexOfFirst { it.first == f.nota }, { i -> alCambiar(f.copy(nota = NOTAS[i].first)) }, ancho = an)
            }
            Selector(
                "Votos mínimos", VOTOS.map { if (it.first >= 1000) it.first.conMiles() else it.second },
                VOTOS.indexOfFirst { it.first == f.votos }, { i -> alCambiar(f.copy(votos = VOTOS[i].first)) }, ancho = an,
            )
        }
    }
    // La duración solo se ofrece para películas sin filtro de personas.
    val conDuracion = f.tipo == "pelicula" && f.personas.isEmpty()
    Modulo(if (conDuracion) "Idioma y duración" else "Idioma") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Selector("Idioma original", IDIOMAS_EXPLORAR.map { it.second }, IDIOMAS_EXPLORAR.indexOfFirst { it.first == f.idioma }, { i -> alCambiar(f.copy(idioma = IDIOMAS_EXPLORAR[i].first)) }, ancho = 144.dp)
            if (conDuracion) {
                // `f.duracion` is an index into DURACIONES, not a minute count. Index 0 means no
                // limit.
                Selector("Duración", DURACIONES.map { it.third }, f.duracion, { i -> alCambiar(f.copy(duracion = i)) }, ancho = 161.dp)
            }
        }
    }
}

/** Pide el foco sobre `key` recién tras pintar, con una corrutina en el alcance del nav. */
private fun App.enfocarTrasPintar(key: String) {
    nav.alcance.launch {
        // Waiting one frame first lets the newly composed target exist before `enfocar` runs.
        withFrameNanos { }
        enfocar(key)
    }
}

/** Ensancha el hijo `d` por cada lado: lo mide con `2·d` más de ancho máximo, reporta el ancho
 *  medido sin ese extra y lo coloca corrido a la izquierda la mitad del extra. */
private fun Modifier.ensanchar(d: Dp): Modifier =
    if (d == 0.dp) this else this.layout { medible, restr ->
        val extra = (d.toPx() * 2).toInt()
        // minWidth drops to 0 so the child may end up narrower than the extra. An unbounded
        // maximum is left as is.
        val ancha = medible.measure(restr.copy(minWidth = 0, maxWidth = if (restr.hasBoundedWidth) restr.maxWidth + extra else restr.maxWidth))
        // If the child measures narrower than the extra, the width is clamped to 0 rather than
        // going negative.
        val ancho = (ancha.width - extra).coerceAtLeast(0)
        layout(ancho, ancha.height) {
            // place() (no placeRelative): no se espeja en layout RTL.
            ancha.place(-extra / 2, 0)
        }
    }

/**
 * This is a getter, so the list is rebuilt on every read.
 */
private val ORDENES get() = Catalogos.ordenesPara(ORDENES_TODOS, "")
