/*
 * Draws the TV guide as a grid: one row per channel, with programmes laid out along a time axis.
 * All times are in epoch seconds. Shared state lives in `EstadoGuia`: the chosen time `t`, the
 * grid start `t0`, the selected row `fila`, the visible window, and the `leidos` cache of (from,
 * to, programmes) per channel id. `PantallaGuia` requests guide data for visible rows whose cached
 * range does not cover the view. `pidiendoGuia` prevents a second request for the same id. Arrows
 * go through `moverEnLaGuia`, touch goes through the handlers, and OK goes through `pulsar`.
 * `pulsar` opens the channel or, through `fichaPrograma`, a programme sheet.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import com.zaldetec.nativa.pantallas.localDeLaApp
import com.zaldetec.nativa.pantallas.patronDiaGuia
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/** Los canales cuya guía se está pidiendo ahora, para no pedirla dos veces. */
internal val pidiendoGuia: MutableSet<Long> = ConcurrentHashMap.newKeySet()

/**
 * These three read the value currently held by the `State` objects made with
 * `rememberUpdatedState`. A caller that keeps the `State` therefore sees the latest ids and sizes,
 * not the ones from when it was built.
 */
internal fun idsDe(idsA: State<LongArray>): LongArray = idsA.value
internal fun anchoCanalDe(anchoCanalA: State<Float>): Float = anchoCanalA.value
internal fun porSegDe(porSegA: State<Float>): Float = porSegA.value

/**
 * Epoch seconds, the unit used by all guide times. `diaDe` multiplies by 1000 to get milliseconds.
 */
private fun ahora(): Long = System.currentTimeMillis() / 1000

/** El programa de la fila a la hora elegida de la guía, si se ha leído. */
private fun programaEn(id: Long, t: Long): ProgramaGuia? =
    EstadoGuia.leidos[id]?.third?.firstOrNull { it.inicio <= t && it.fin > t }

/**
 * OK sobre la rejilla: lo que se emite ahora abre el canal; lo demás abre la ficha del programa.
 * Encima del directo, la guía se cierra antes.
 */
internal fun pulsar(ids: LongArray, encima: DirectoAbierto?, app: App, grupo: String, nombre: String, fila: Int) {
    // Returns without doing anything if the row is out of range or the channel row no longer
    // exists.
    val c = Canales.fila(ids.getOrNull(fila) ?: return) ?: return
    val p = programaEn(c.id, EstadoGuia.t)
    val t = ahora()
    // A row with no guide read yet counts as live, so OK opens the channel.
    if (p == null || (p.inicio <= t && p.fin > t)) {
        // When the guide is on top of the live view, that layer is closed before the channel
        // opens.
        if (encima != null) app.cerrarEncima()
        abrirCanal(app, ids, fila, grupo, nombre)
    } else {
        fichaPrograma(app, c, p, ids, fila, grupo, nombre)
    }
}

/** El día de un programa respecto de hoy: (texto, si es una palabra que se traduce). */
internal fun diaDe(inicio: Long, ahora: Long): Pair<String, Boolean> {
    // Local day number: the millis plus the zone and DST offsets, floor-divided by 86,400,000. For
    // example, with a +1 h offset, 82,800 s (23:00 UTC) gives (82,800,000 + 3,600,000) /
    // 86,400,000 = 1. `floorDiv` keeps times before 1970 on the correct day.
    fun dia(s: Long) = Calendar.getInstance().apply { timeInMillis = s * 1000 }.let { Math.floorDiv(it.timeInMillis + it.get(Calendar.ZONE_OFFSET) + it.get(Calendar.DST_OFFSET), 86_400_000L).toInt() }
    return when (dia(inicio) - dia(ahora)) {
        // A `true` flag marks a word to translate. Formatted dates are returned with `false`.
        0 -> "Hoy" to true
        1 -> "Mañana" to true
        -1 -> "Ayer" to true
        else -> SimpleDateFormat(patronDiaGuia(localDeLaApp().language), localDeLaApp()).format(Date(inicio * 1000)) to false
    }
}

/**
 * La ficha de un programa: ver el canal si está en el aire, verlo desde el principio si el canal
 * guarda lo emitido, o avisar cuando empiece.
 */
fun fichaPrograma(app: App, canal: FilaCanal, p: ProgramaGuia, ids: LongArray, idx: Int, grupo: String, nombre: String) {
    // `t` is taken once, when the sheet opens. The buttons do not change if the programme starts
    // or ends while the sheet is open.
    val t = ahora()
    val enElAire = p.inicio <= t && p.fin > t
    // "From the start" needs a programme that has started on a channel with archive. This includes
    // the programme on air now.
    val pasado = p.inicio <= t && canal.archivo
    app.encima("ficha programa") { _ ->
        Dialogo(p.titulo, 520f) {
            NavColumna(nombre = "ficha programa", espacio = 10.dp) {
                val (dia, traducir) = diaDe(p.inicio, t)
                Texto("${canal.nombre} · $dia ${hora(p.inicio)} – ${hora(p.fin)}", 13f, Piel.TENUE, traducir = traducir)
                if (p.sub.isNotEmpty()) Texto(p.sub, 14f, Piel.TEXTO, FontWeight.SemiBold, traducir = false)
                if (p.desc.isNotEmpty()) Texto(p.desc, 13f, Piel.TENUE, maxLineas = 8, traducir = false)
                NavFila(nombre = "ficha botones", espacio = 10.dp) {
                    // Two layers are closed before the channel opens: this sheet and the one
                    // beneath it.
                    if (enElAire) Boton("Ver ahora", { app.cerrarEncima(); app.cerrarEncima(); abrirCanal(app, ids, idx, grupo, nombre) },
                        Icons.Filled.PlayArrow, Estilo.ROSA, "ficha programa 0")
                    // Passing `p` makes playback start at the programme's beginning.
                    if (pasado) Boton("Desde el principio", { app.cerrarEncima(); app.cerrarEncima(); abrirCanal(app, ids, idx, grupo, nombre, p) },
                        Icons.Filled.History, Estilo.NORMAL, "ficha programa 1")
                    // Alerts are offered only for programmes that have not started yet.
                    if (p.inicio > t) {
                        // Read when the sheet is built. After toggling, the sheet closes, so the
                        // label does not need to update.
                        val puesto = AvisosTv.hay(canal, p)
                        Boton(if (puesto) "Quitar el aviso" else "Avisarme", {
                            if (!Planes.tvExtras()) {
                                Planes.avisar(app, Planes.Que.AVISOS)
                            } else {
                                app.cerrarEncima()
                                // `alternar` returns `true` when it has just set the alert and
                                // `false` when it has removed it.
                                app.avisar(if (AvisosTv.alternar(app.actividad, canal, p)) "Te avisaremos cuando empiece." else "Aviso quitado.")
                            }
                        }, Icons.Filled.Notifications, Estilo.NORMAL, "ficha programa 2")
                    }
                }
            }
        }
    }
}

/**
 * La guía en rejilla: los canales del grupo en filas y sus programas a lo largo de las horas. Con
 * [abierto], va encima del directo.
 */
@Composable
fun PantallaGuia(app: App, abierto: DirectoAbierto? = null) {
    val m = LocalMedidas.current
    val version = Tv.version
    // The clock ticks every 30 s. It moves the current-time line and the on-air shading.
    val reloj by produceState(ahora()) { while (true) { delay(30_000); value = ahora() } }
    val grupos = remember(version) { Canales.grupos() }
    val grupo = EstadoGuia.grupo?.takeIf { Canales.cerrado(it) == null } ?: Canales.TODOS
    val nombre = nombreDe(grupo, grupos)
    val ids = remember(grupo, version) { Canales.ids(grupo) }
    // Al cambiar las listas, lo leído ya no vale.
    if (EstadoGuia.version != version) {
        // A new `Tv.version` empties the cache, so every visible row is requested again.
        EstadoGuia.leidos.clear()
        EstadoGuia.version = version
    }
    // Al entrar, la hora elegida es la actual y la rejilla empieza en la media hora de antes.
    if (EstadoGuia.t == 0L) {
        // Example: at 10:47 (38,820 s into the day), `t` is that moment and `t0` is 38,820 − 1,020
        // = 37,800, which is 10:30.
        EstadoGuia.t = reloj
        EstadoGuia.t0 = reloj - reloj % 1800
    }
    // Hacia atrás, lo que guarde el archivo (un día); hacia delante, lo que cubre la guía.
    val atras = reloj - reloj % 1800 - 24 * 3600
    val delante = reloj + Guia.HORAS * 3600L
    val altoFila = 54f * m.escala
    // The channel column width on mobile does not follow `m.escala`.
    val anchoCanal = if (m.movil) 120f else 220f * m.escala
    NavColumna(
        Modifier.fillMaxSize().padding(start = m.margen.dp, top = if (m.movil) 6.dp else 18.dp * m.escala, end = m.margen.dp),
        "guía", espacio = 8.dp,
    ) {
        NavFila(Modifier.fillMaxWidth(), "guía arriba", espacio = 10.dp) {
            if (m.movil && abierto == null) Boton("Volver", { app.atras() }, Icons.AutoMirrored.Filled.ArrowBack, Estilo.ICONO, "guía: volver")
            Texto("Guía", if (m.movil) 20f else 24f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1)
            Chip(nombre, true, {
                val todos = listOf(GrupoTv(Canales.FAVORITOS, "Favoritos"), GrupoTv(Canales.TODOS, "Todos")) + MisListas.grupos() + grupos
                elegirGrupo(app, todos, grupo) { clave ->
                    val cerrado = Canales.cerrado(clave)
                    if (cerrado != null) Planes.avisar(app, cerrado) else {
                        // Changing group resets the selection to the first row and scrolls the
                        // window to the top.
                        EstadoGuia.grupo = clave
                        EstadoGuia.fila = 0
                        EstadoGuia.ventana.primero = 0
                    }
                }
            }, Icons.Filled.List, "guía: grupo", compacto = true)
            // Puts the chosen time and the grid back on the current moment, with `t0` floored to
            // the half hour.
            Chip("Ahora", false, {
                EstadoGuia.t = ahora()
                EstadoGuia.t0 = EstadoGuia.t - EstadoGuia.t % 1800
            }, Icons.Filled.Schedule, "guía: ahora", compacto = true)
        }
        // Shows a text in place of the grid. The message differs depending on whether any source
        // is still being read.
        if (ids.isEmpty()) {
            Texto(if (Tv.leyendo.isNotEmpty()) "Leyendo la lista…" else "No hay canales en este grupo.", 14f, Piel.TENUE)
            return@NavColumna
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val densidad = LocalDensity.current.density
            // The view spans 1.5 h on mobile and 2.5 h elsewhere.
            val span = if (m.movil) 5400L else 9000L
            // Example: width 1,120, channel column 220, span 9,000 s gives 900 / 9,000 = 0.1 dp
            // per second, so half an hour is 180 dp.
            val porSeg = (maxWidth.value - anchoCanal) / span
            // The 24 dp ruler is taken off the height. For example, (600 − 24) / 54 gives 10 rows.
            // There is always at least 1 row.
            val caben = max(1, ((maxHeight.value - 24f) / altoFila).toInt())
            val idsA = rememberUpdatedState(ids)
            val anchoCanalA = rememberUpdatedState(anchoCanal)
            val porSegA = rememberUpdatedState(porSeg)
            // A one-element array handed to the drag handler, so any value it stores there
            // survives recompositions.
            val resto = remember { floatArrayOf(0f) }
            // `ids` is not empty at this point, so the range 0 to `size − 1` is valid.
            EstadoGuia.fila = EstadoGuia.fila.coerceIn(0, ids.size - 1)
            // `mostrar` adjusts the window so that the selected row is visible.
            mostrar(EstadoGuia.ventana, EstadoGuia.fila, caben, ids.size)
            val primero = EstadoGuia.ventana.primero
            val t0 = EstadoGuia.t0
            val visibles = ids.slice(primero until min(ids.size, primero + caben))
            // Pide la guía de las filas a la vista que aún no la tienen para estas horas.
            LaunchedEffect(primero, caben, t0, version, ids) {
                // The request covers 3 h on each side of the view. For example, with `t0` at 10:30
                // and a 2.5 h span, it asks for 07:30 to 16:00.
                val desde = t0 - 3 * 3600
                val hasta = t0 + span + 3 * 3600
                for (id in visibles) {
                    val leido = EstadoGuia.leidos[id]
                    // The row is skipped when its cached range already covers `t0` to `t0 + span`.
                    if (leido != null && leido.first <= t0 && leido.second >= t0 + span) continue
                    // If `add` returns `false`, a request for this id is already running.
                    if (!pidiendoGuia.add(id)) continue
                    app.nav.alcance.launch {
                        val c = withContext(Dispatchers.IO) { Canales.fila(id) }
                        // The id is released here so the row can be requested again later.
                        if (c == null) { pidiendoGuia.remove(id); return@launch }
                        val programas = try {
                            // If the query returns nothing, `guiaCorta` is tried. Any exception
                            // leaves an empty list, which is still recorded.
                            withContext(Dispatchers.IO) { Canales.programasDe(c, desde, hasta) }.ifEmpty { guiaCorta(c) }
                        } catch (_: Exception) { emptyList() }
                        // The result is recorded with the version it was requested under.
                        registrarLeidos(version, c, desde, hasta, programas)
                    }
                }
            }
            // Keyed on `Unit`, so the grid asks for focus only once per entry into composition.
            LaunchedEffect(Unit) { enfocarGuiaRejilla(app) }
            // Taps and drags are handled by objects rebuilt when their keys change. Keys and OK go
            // through `moverEnLaGuia` and `pulsar`.
            Enfocable(
                "guía rejilla",
                Modifier.fillMaxSize()
                    .pointerInput(ids, abierto, GuiaTvTapHandler(densidad, altoFila, app, grupo, nombre, idsA, anchoCanalA, porSegA, ids, abierto))
                    .pointerInput(caben, atras, GuiaTvDragHandler(resto, densidad, atras, delante, span, caben, altoFila, porSegA, idsA)),
                0.dp,
                alPulsar = { pulsar(ids, abierto, app, grupo, nombre, EstadoGuia.fila) },
                alTecla = { dir -> moverEnLaGuia(dir, ids, caben, atras, delante, span) },
                sinMarco = true,
            ) { _ ->
                Column(Modifier.fillMaxSize()) {
                    // La regla de las horas, de media en media.
                    Box(Modifier.fillMaxWidth().height(24.dp)) {
                        // The ruler has one label every 1,800 s from `t0`, placed at `anchoCanal +
                        // offset × porSeg`.
                        var marca = t0
                        while (marca < t0 + span) {
                            Texto(hora(marca), 11f, Piel.TENUE, maxLineas = 1, traducir = false,
                                modifier = Modifier.offset(x = (anchoCanal + (marca - t0) * porSeg).dp))
                            marca += 1800
                        }
                    }
                    for ((i, id) in visibles.withIndex()) {
                        // The absolute row index, `primero + i`, is passed so the row can match
                        // `EstadoGuia.fila` and number itself.
                        FilaDeGuia(id, primero + i, altoFila, anchoCanal, t0, span, porSeg, reloj, grupo)
                    }
                }
                // La raya de la hora actual.
                if (reloj in t0 until t0 + span) {
                    // The line is drawn only when the current time falls inside `[t0, t0 + span)`.
                    Box(Modifier.offset(x = (anchoCanal + (reloj - t0) * porSeg).dp).width(2.dp).fillMaxHeight().background(Piel.ROSA))
                }
            }
        }
    }
}

/** Las flechas en la rejilla: arriba y abajo cambian de canal; a los lados, de programa. */
private fun moverEnLaGuia(dir: Dir, ids: LongArray, caben: Int, atras: Long, delante: Long, span: Long): Boolean {
    // Returns `false` when the move is not possible, such as at the first or last row or outside
    // the allowed hours. `true` means the key was used here.
    when (dir) {
        Dir.ARRIBA -> { if (EstadoGuia.fila == 0) return false; EstadoGuia.fila-- }
        Dir.ABAJO -> { if (EstadoGuia.fila >= ids.size - 1) return false; EstadoGuia.fila++ }
        Dir.IZQUIERDA, Dir.DERECHA -> {
            val id = ids.getOrNull(EstadoGuia.fila) ?: return false
            val p = programaEn(id, EstadoGuia.t)
            // Right jumps to the end of the current programme. Left goes to the start of the
            // previous one. Example: with a programme from 10:00 to 11:00 and `t` at 10:20, right
            // gives 11:00. Left looks at 09:59:59, which falls inside 09:00–10:00, and gives
            // 09:00. With no programme at the chosen time, each side moves 30 min.
            val nueva = if (dir == Dir.DERECHA) p?.fin ?: (EstadoGuia.t + 1800)
            else p?.let { it.inicio - 1 }?.let { t -> programaEn(id, t)?.inicio ?: t } ?: (EstadoGuia.t - 1800)
            // Times outside `[atras, delante)` are rejected, and `t` is left unchanged.
            if (nueva < atras || nueva >= delante) return false
            // When the new time leaves the view, `t0` becomes its half hour, clamped to `[atras,
            // delante − span]`. The `max` keeps that range valid even when `span` is longer than
            // the allowed hours.
            EstadoGuia.t = nueva
            // La rejilla sigue a la hora elegida.
            if (nueva < EstadoGuia.t0 || nueva >= EstadoGuia.t0 + span) EstadoGuia.t0 = (nueva - nueva % 1800).coerceIn(atras, max(atras, delante - span))
        }
    }
    // Re-run for every move, so moving up or down scrolls the window.
    mostrar(EstadoGuia.ventana, EstadoGuia.fila, caben, ids.size)
    return true
}

/** Una fila de la guía: el canal y sus programas entre [t0] y [t0] + [span]. */
@Composable
private fun FilaDeGuia(id: Long, fila: Int, altoFila: Float, anchoCanal: Float, t0: Long, span: Long, porSeg: Float, reloj: Long, grupo: String) {
    // A missing channel row shows only its position number.
    val c = Canales.fila(id)
    val elegida = fila == EstadoGuia.fila
    // La fila lee las llegadas solo para recomponerse cuando llega una guía.
    @Suppress("UNUSED_VARIABLE") val llegadas = EstadoGuia.llegadas
    Row(Modifier.fillMaxWidth().height(altoFila.dp).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.width(anchoCanal.dp).fillMaxHeight()
                .background(if (elegida) Piel.alfa(Piel.ROSA, 51) else Piel.alfa(Piel.TEXTO, 8), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            if (c == null) {
                Texto("${fila + 1}", 12f, Piel.TENUE, traducir = false)
                return@Row
            }
            // `numeroEn` gives the number shown for the channel in this group at this position.
            Texto(Canales.numeroEn(grupo, fila, c).toString(), 12f, Piel.TENUE, FontWeight.SemiBold, maxLineas = 1, traducir = false)
            // No logo is loaded for a blocked channel.
            if (c.logo.isNotEmpty() && !Canales.bloqueado(c)) AsyncImage(c.logo, null, Modifier.size(36.dp, 24.dp))
            Texto(c.nombre, 13f, Piel.TEXTO, FontWeight.SemiBold, maxLineas = 1, traducir = false)
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Un canal bloqueado no enseña su guía.
            val programas = if (c == null || Canales.bloqueado(c)) emptyList() else EstadoGuia.leidos[id]?.third.orEmpty()
            // The programme list comes from the cache, so rows redraw when `llegadas` changes.
            for (p in programas) {
                // Skips programmes that lie entirely outside the view.
                if (p.fin <= t0 || p.inicio >= t0 + span) continue
                // Programmes are clipped to the view. For example, a 10:00–12:00 programme with
                // `t0` at 10:30 is drawn from 10:30.
                val ini = max(p.inicio, t0)
                val fin = min(p.fin, t0 + span)
                // Only the selected row marks the programme that contains the chosen time.
                val marcado = elegida && EstadoGuia.t >= p.inicio && EstadoGuia.t < p.fin
                // Subtracting 2 dp from the width leaves a gap between neighbouring programmes.
                Box(
                    Modifier.offset(x = ((ini - t0) * porSeg).dp).width(((fin - ini) * porSeg).dp - 2.dp).fillMaxHeight()
                        .background(
                            when {
                                marcado -> Piel.ROSA
                                // The programme on air now is drawn darker than the others.
                                p.inicio <= reloj && p.fin > reloj -> Piel.alfa(Piel.TEXTO, 30)
                                else -> Piel.alfa(Piel.TEXTO, 14)
                            },
                            RoundedCornerShape(6.dp),
                        ).padding(horizontal = 6.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Titles from the guide are shown as they are, not translated.
                    Texto(p.titulo, 12f, if (marcado) Color.White else Piel.TEXTO, maxLineas = 1, traducir = false)
                }
            }
        }
    }
}
