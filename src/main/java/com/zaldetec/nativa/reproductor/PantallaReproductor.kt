/*
 * Builds the full-screen player for one session: `Reproduccion` makes a `Reproductor`, wires its
 * callbacks, opens the URL at a start point and runs effects that poll position and duration,
 * report progress, skip segments, pause under overlays and count down to the next episode. The
 * layout stacks the native video view, text subtitles, the error text and an overlay holding the
 * controls, a notice card, the countdown card, the side list and two panels. All screen state
 * lives in remembered holders created once in `Reproduccion`. They are passed by reference to
 * top-level helpers and to the key and touch handlers, so every path changes the same state. The
 * hide, notice and seek timers each keep one `Job` that is cancelled before a new one starts.
 * `Prefs.paraElSiguiente` carries the audio and subtitle choice from `irAlSiguiente` to the next
 * screen, where `elegirAlEmpezar` reads it only when the session says `deSiguiente`.
 */
package com.zaldetec.nativa.reproductor

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Piel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException

/** Lo elegido en un capítulo (audio y subtítulos) para el siguiente. */
class Prefs(val audio: Recordadas.Audio?, val sub: Recordadas.Sub?) {
    companion object {
        /** Lo que se lleva al capítulo que se abre a continuación. */
        @Volatile var paraElSiguiente: Prefs? = null
    }
}

/** Listas que se abren sobre el vídeo. */
private const val LISTA_AUDIO = 0
private const val LISTA_SUBS = 1
/**
 * `ListaDelVideo` has no branch of its own for `LISTA_OPCIONES`. This value and any other
 * unmatched value fall into its `else` branch, which builds the main options list.
 */
private const val LISTA_OPCIONES = 2
/** Las de las opciones: la imagen y el tamaño, el retraso y la altura de los subtítulos. */
private const val LISTA_IMAGEN = 3
/**
 * Picking an entry in lists 3 to 6 sets `lista` back to `LISTA_OPCIONES` instead of closing. This
 * lets several settings be changed in one visit.
 */
private const val LISTA_TAMANO_SUBS = 4
private const val LISTA_RETRASO_SUBS = 5
private const val LISTA_ALTURA_SUBS = 6

/**
 * La pantalla del reproductor a pantalla completa: el vídeo de [sesion], sus controles, las
 * listas de audio, subtítulos y opciones, los avisos, la cuenta atrás del siguiente capítulo y el
 * guardado del progreso. [alCrear] recibe el reproductor recién hecho.
 */
@Composable
fun Reproduccion(sesion: SesionVideo, opciones: Opciones, alSalir: () -> Unit, alCrear: (Reproductor) -> Unit = {}) {
    val s = sesion
    val op = opciones
    val contexto = LocalContext.current
    // Keyed on the session, so a new session gets a new player. The `DisposableEffect(rep)` below
    // then disposes the old one and sets up the new one.
    val rep = remember(s) { Reproductor(contexto, op) }
    val alcance = rememberCoroutineScope()
    val toque = remember { Toque() }
    val focoRaiz = remember { FocusRequester() }
    val focoPlay = remember { FocusRequester() }
    val focoAviso = remember { FocusRequester() }
    val controles = remember { mutableStateOf(true) }
    val ocultarJob = remember { mutableStateOf<Job?>(null) }
    val aviso = remember { mutableStateOf<Aviso?>(null) }
    val avisoJob = remember { mutableStateOf<Job?>(null) }
    val lista = remember { mutableStateOf<Int?>(null) }
    val volverA = remember { mutableStateOf<Int?>(null) }
    val detalles = remember { mutableStateOf(false) }
    val tecnica = remember { mutableStateOf(false) }
    val cuentaAtras = remember { mutableStateOf(false) }
    val quedan = remember { mutableIntStateOf(0) }
    val siguienteCancelado = remember { mutableStateOf(false) }
    val tocado = remember { mutableStateOf(false) }
    val limpia = remember { mutableStateOf(false) }
    val mudo = remember { mutableStateOf(false) }
    // `seguidas`, `ultimaRepeticion`, `seguidasDesde`, `objetivo` and `saltoJob` together hold one
    // run of seek presses for `pedirSalto`. The run resets after a 600 ms quiet period.
    val seguidas = remember { mutableIntStateOf(0) }
    val ultimaRepeticion = remember { mutableStateOf<Long?>(null) }
    val seguidasDesde = remember { mutableStateOf<Long?>(null) }
    val objetivo = remember { mutableStateOf<Long?>(null) }
    val saltoJob = remember { mutableStateOf<Job?>(null) }
    val focoVuelta = remember { mutableStateOf<String?>(null) }
    val barraConFoco = remember { mutableStateOf(false) }
    val focoEnCartel = remember { mutableStateOf(false) }
    // One-element arrays act as plain mutable holders whose writes cause no recomposition.
    // `ultimoAtras[0]` keeps the time of the last accepted Back press for the 250 ms debounce in
    // `atrasUnaVez`.
    val tragarOk = remember { BooleanArray(1) }
    val ultimoAtras = remember { LongArray(1) }
    // Holds the time of the last request to open the next episode. `irAlSiguiente` drops any
    // request made within 3000 ms of it.
    val abriendoSiguiente = remember { AtomicLong(0L) }
    val modoTiempo = remember { mutableStateOf(op.tiempoDerecha) }
    // Position is polled every 250 ms and duration every second. Media3 reports an unknown
    // duration as a negative constant, so it is clamped to 0. Every reader treats 0 as "duration
    // not known yet".
    val pos = produceState(0L, rep) { while (true) { value = rep.posMs; delay(250) } }
    val dur = produceState(0L, rep) { while (true) { value = rep.jugador.duration.coerceAtLeast(0L); delay(1000) } }
    val ahora by produceState(System.currentTimeMillis()) { ahoraMs(this) }
    // Only stores the choice in the companion; the next screen does the reading.
    val alSiguiente: (Prefs?) -> Unit = { p -> Prefs.paraElSiguiente = p }

    // El reproductor: se abre el vídeo, se avisa a quien lo pidió y se suelta al irse guardando.
    DisposableEffect(rep) {
        alCrear(rep)
        Vigilante.alAbrirVideo(rep)
        // Player messages become a text notice that clears itself after four seconds through
        // `avisoTexto`.
        rep.alAviso = { t -> avisoTexto(alcance, aviso, avisoJob, t) }
        rep.alSinAudio = { otro -> avisoTexto(alcance, aviso, avisoJob, if (otro != null) "Este audio no se puede aquí: ${otro.rotulo}." else "Este audio no se puede aquí: sin sonido.") }
        rep.alPistas = { pistas -> elegirAlEmpezar(rep, s, op, pistas) }
        // When playback ends, progress is saved first. With no next episode, or auto-next turned
        // off, the screen exits. If `siguesAhi` is positive and that many episodes have played
        // without a touch, a "still there?" card asks for a press. For example, with `siguesAhi`
        // at 3 and `sinTocar` at 3 the card shows. Otherwise the countdown starts from
        // `segundosSiguiente`.
        rep.alAcabar = {
            guardar(op, s, dur, pos)
            rep.finAvisado = true
            val sig = s.siguiente
            when {
                sig == null || !op.siguienteAuto -> alSalir()
                op.siguesAhi > 0 && Seguidos.sinTocar >= op.siguesAhi ->
                    aviso.value = Aviso("sigues", "¿Sigues ahí? Pulsa para ver ${sig.titulo}.")
                else -> { quedan.intValue = op.segundosSiguiente; cuentaAtras.value = true }
            }
        }
        // The session's start point is used when it was given explicitly, or when the resume
        // setting is "seguir". Otherwise playback starts at 0. The value is in seconds and is
        // converted to ms: 95.5 s opens at 95500.
        val desde = when {
            s.desdeDado || op.reanudar == "seguir" -> s.desdeSeg
            else -> 0.0
        }
        rep.abrir(s.url, (desde * 1000).toLong())
        // The "continuing from" card appears only for a resume taken from the settings, not for an
        // explicit start. Its button jumps back to 0.
        if (desde > 0.0 && !s.desdeDado) {
            aviso.value = Aviso("seguir", "Sigues desde ${TiempoDerecha.reloj(desde)}")
            alcance.launch { quitarAvisoTras4000(focoPlay, focoRaiz, aviso, controles, alcance) }
        }
        // A subtitle from an addon picked before opening is downloaded and attached as soon as the
        // video opens.
        s.eleccion?.takeIf { it.subTipo == "addon" && it.subUrl.isNotEmpty() }?.let { el ->
            alcance.launch { ponerDeFuera(rep, alcance, aviso, avisoJob, el.subTexto, el.subCodigo) { bajarSubtitulos(el) } }
        }
        // Los subtítulos de los addons se buscan ya, para la lista de subtítulos.
        s.subsDeAddons?.invoke(op.subsIdioma)
        // Teardown tells `Vigilante` first, then hands saving and release to `GuardarYSoltar`.
        onDispose {
            Vigilante.alCerrarVideo(rep)
            GuardarYSoltar(rep, op, s, dur, pos).dispose()
        }
    }
    VentanaFlotanteDe(rep)
    DisposableEffect(Unit) { LiberarLocal() }
    // Al irse la app de delante se pausa y se guarda.
    LaunchedEffect(rep) { Delante.flujo.collect(GuardarAlPausar(rep, op, s, dur, pos)) }
    // Cada pausa y cada vuelta a reproducir se cuentan a quien lo pidió.
    LaunchedEffect(rep) { snapshotFlow { rep.enPausa }.collect { s.alPausa?.invoke(s.posicionAhora, it, dur.value / 1000.0) } }
    // La imagen se encaja en la pantalla como dicen las opciones.
    LaunchedEffect(rep, op.encaje) {
        // "ampliar" zooms and "estirar" stretches. Any other value, including an unknown one, fits
        // the whole picture. The effect reruns whenever `op.encaje` changes.
        rep.marco.resizeMode = when (op.encaje) {
            "ampliar" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "estirar" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
    // Con algo abierto encima del vídeo, se pausa.
    LaunchedEffect(rep) { snapshotFlow { EncimaDelVideo.abiertas }.collect { if (it > 0) pausarTras400(rep) } }
    // La cuenta atrás del siguiente capítulo.
    LaunchedEffect(cuentaAtras.value) {
        // The effect is keyed on the flag, so setting `cuentaAtras` to false cancels a countdown
        // that is running. Setting it to true starts a fresh one.
        if (cuentaAtras.value) com.zaldetec.nativa.reproductor.cuentaAtras(rep, cuentaAtras, quedan, tocado, s, abriendoSiguiente, alcance, aviso,
            alSiguiente, op, dur, pos, avisoJob)
    }
    // Progreso y saltos de intro/créditos mientras se ve.
    LaunchedEffect(rep) {
        // Per-screen state for the one-second loop below: whether the duration was already
        // reported, when progress was last reported, and which skip segments were already handled.
        var duracionDicha = false
        var ultimoProgreso = 0L
        val saltados = mutableSetOf<String>()
        while (true) {
            delay(1000)
            val p = pos.value / 1000.0
            val d = dur.value / 1000.0
            s.posicionAhora = p
            if (rep.reproduciendo) com.zaldetec.nativa.datos.Anuncios.tic(1000)
            // The duration is reported only once, when it first becomes positive. The bitrate
            // estimate divides the file size by it: 1.5e9 bytes over 5400 s gives 12000 Mbit /
            // 5400 s, about 2.22 Mbps.
            if (d > 0 && !duracionDicha) {
                duracionDicha = true
                s.alDuracion?.let { invocarIgnorandoErrores(it, d) }
                if (s.tamanoBytes > 0) LoElegido.mbps = s.tamanoBytes * 8 / 1e6 / d
            }
            // While playing, progress is reported at most once every 10 s.
            if (rep.reproduciendo && d > 0 && System.currentTimeMillis() - ultimoProgreso > 10_000) {
                ultimoProgreso = System.currentTimeMillis()
                s.alPosicion?.invoke(p, d)
            }
            // Each entry maps a name to a list of (start, end) ranges in seconds, plus a flag that
            // forces the skip. Each name is handled once per screen. With setting "siempre" or the
            // flag set, the player jumps to the range end: with (30.0, 90.0) and p = 31 it seeks
            // to 90000 ms. With any setting other than "no", a "Saltar" card is shown instead.
            for ((nombre, tramos) in s.saltos) {
                val tramo = tramos.first.firstOrNull { p >= it.first && p < it.second } ?: continue
                if (nombre in saltados) continue
                saltados += nombre
                if (op.saltarIntro == "siempre" || tramos.second) {
                    rep.saltar((tramo.second * 1000).toLong())
                    s.saltosDeFondo?.invoke(nombre)
                } else if (op.saltarIntro != "no") aviso.value = Aviso("saltar", "Saltar ${nombre}", Icons.Filled.FastForward)
            }
        }
    }
    // Los detalles abiertos se llevan el vídeo a la derecha.
    LaunchedEffect(detalles.value) {
        // The first value is 42% of the screen width: 806 px on a 1920 px screen. When details
        // close, all four values return to 0.
        val ancho = (contexto.resources.displayMetrics.widthPixels * 0.42f).toInt()
        aplicarApartar(rep, if (detalles.value) listOf(ancho, 0, 0, 0) else listOf(0, 0, 0, 0))
    }
    // Las teclas del vídeo: el manejador de esta pantalla, mientras esté.
    val propia = remember(rep) {
        // Built once per player with references to all screen state, so key handling changes the
        // same holders as touch and the UI.
        ManejadorTeclas(toque, tragarOk, ultimoAtras, op, rep, lista, volverA, detalles, tecnica, aviso, cuentaAtras,
            siguienteCancelado, focoPlay, focoRaiz, controles, alcance, limpia, ocultarJob, alSalir, s, dur, pos,
            focoAviso, tocado, seguidas, ultimaRepeticion, seguidasDesde, objetivo, saltoJob, mudo, abriendoSiguiente,
            alSiguiente, avisoJob, focoVuelta, barraConFoco, focoEnCartel)
    }
    // Installs this screen's key handler globally. `RestaurarTecla` is the value returned for
    // disposal.
    DisposableEffect(propia) {
        TeclasDelVideo.tecla = propia
        RestaurarTecla(propia)
    }
    // The controls start visible and hide after five seconds if the video is playing and nothing
    // is open over it.
    LaunchedEffect(rep) { programarOcultar(alcance, ocultarJob, rep, focoRaiz, focoAviso, controles, lista, aviso) }

    // The root takes focus when the controls are hidden, so keys still arrive. Touch handling
    // restarts only when the player changes.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focoRaiz).focusable()
            .pointerInput(rep, ManejadorToques(lista, op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob,
                rep, focoRaiz, focoAviso, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, toque, focoPlay)),
    ) {
        AndroidView(
            factory = { ctx ->
                FrameLayout(ctx).apply {
                    (rep.marco.parent as? ViewGroup)?.removeView(rep.marco)
                    // An Android `View` can have only one parent. `marco` is taken off any earlier
                    // container before it is added, or `addView` would throw.
                    addView(rep.marco, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER))
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Los subtítulos de texto; los de imagen los pinta el propio reproductor.
        if (rep.cue.isNotEmpty()) {
            // The vertical padding is the margin plus the height steps, never below 0. For
            // example, a margin of 40, a height of -2 and a step of 10 give 20 dp.
            val sitio = when (op.posicionSubs) { "arriba" -> Alignment.TopCenter; "medio" -> Alignment.Center; else -> Alignment.BottomCenter }
            Text(rep.cue, style = op.estiloSubs(), textAlign = TextAlign.Center,
                modifier = Modifier.align(sitio).padding(horizontal = 48.dp, vertical = (op.margenSubs + op.alturaSubs * Opciones.PASO_ALTURA).coerceAtLeast(0).dp))
        }
        rep.error?.let { e ->
            Text(e, color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.Center).padding(48.dp))
        }
        // `limpia` hides every overlay at once; `atrasUnaVez` sets it just before leaving.
        if (!limpia.value) Box(fueraDeLaVentanaFlotante(Modifier.fillMaxSize())) {
            if (controles.value) Controles(rep, s, op, pos, dur, ahora, toque, focoPlay, barraConFoco, modoTiempo, lista, volverA, detalles,
                { pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso) },
                { sentido -> pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, sentido) },
                { irAlSiguiente(s, abriendoSiguiente, alcance, cuentaAtras, aviso, alSiguiente, op, dur, pos, avisoJob, true) })
            aviso.value?.let { a ->
                Cartel(a, toque, focoAviso, focoEnCartel, Modifier.align(Alignment.TopEnd)) {
                    // Only these three classes do something on press; any other card just closes.
                    // For "saltar", the name is recovered by removing the "Saltar " prefix. The
                    // player then jumps to the end of the first range that ends after the current
                    // position.
                    when (a.clase) {
                        "seguir" -> rep.saltar(0L)
                        "saltar" -> s.saltos[a.texto.removePrefix("Saltar ")]?.first?.firstOrNull { pos.value / 1000.0 < it.second }
                            ?.let { rep.saltar((it.second * 1000).toLong()) }
                        "sigues" -> { Seguidos.sinTocar = 0; irAlSiguiente(s, abriendoSiguiente, alcance, cuentaAtras, aviso, alSiguiente, op, dur, pos, avisoJob, true) }
                    }
                    // Every press removes the card and moves focus back to play, or to the root if
                    // the controls are hidden.
                    quitarAviso(focoPlay, focoRaiz, aviso, controles, alcance)
                }
            }
            // The card shows the seconds left, and pressing it opens the next episode at once. It
            // is a manual open, so the count of untouched episodes resets.
            if (cuentaAtras.value) s.siguiente?.let { sig ->
                Cartel(Aviso("siguiente", "${sig.titulo} en ${quedan.intValue} s", Icons.Filled.SkipNext), toque, focoAviso, focoEnCartel,
                    Modifier.align(Alignment.BottomEnd).padding(bottom = 140.dp)) {
                    irAlSiguiente(s, abriendoSiguiente, alcance, cuentaAtras, aviso, alSiguiente, op, dur, pos, avisoJob, true)
                }
            }
            // A subtitle from outside is downloaded in the screen scope, so closing the list does
            // not cancel the download.
            lista.value?.let { l ->
                ListaDelVideo(l, rep, s, op, lista, mudo, Modifier.align(Alignment.CenterEnd),
                    { cerrarLista(lista, volverA, alcance, focoPlay, ocultarJob, rep, focoRaiz, controles, aviso) }) { sub ->
                    alcance.launch { ponerDeFuera(rep, alcance, aviso, avisoJob, sub.texto, sub.codigo) { sub.bajar() } }
                }
            }
            if (detalles.value) s.detalles?.let { DetallesReproduccion(it) }
            if (tecnica.value) InfoTecnica(rep, s, Modifier.align(Alignment.TopStart))
        }
    }
}

/** La barra de abajo: título, tiempo, barra de progreso y botones. */
@Composable
private fun Controles(
    rep: Reproductor, s: SesionVideo, op: Opciones, pos: State<Long>, dur: State<Long>, ahora: Long, toque: Toque,
    focoPlay: FocusRequester, barraConFoco: MutableState<Boolean>, modoTiempo: MutableState<String>,
    lista: MutableState<Int?>, volverA: MutableState<Int?>, detalles: MutableState<Boolean>,
    alPausa: () -> Unit, alSaltar: (Int) -> Unit, alSiguiente: () -> Unit,
) {
    // Both are read once per recomposition. Every value below (bar, clock, end time) comes from
    // this one pair.
    val d = dur.value
    val p = pos.value
    Column(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(s.titulo, color = Piel.TEXTO, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            s.etiqueta?.let { Text(it, color = Piel.TENUE, fontSize = 15.sp) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clock includes hours only when the duration is at least 3,600,000 ms, one
                // hour.
                Text(TiempoDerecha.reloj(p / 1000.0, d >= 3_600_000), color = Piel.TEXTO, fontSize = 15.sp)
                // The bar value is position divided by duration, kept in 0..1, and 0 while the
                // duration is unknown. Dragging to 0.25 of a 3,600,000 ms video seeks to 900,000
                // ms.
                Slider(
                    value = if (d > 0) (p.toFloat() / d).coerceIn(0f, 1f) else 0f,
                    onValueChange = { f -> if (d > 0) rep.saltar((f * d).toLong()) },
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp).onFocusChanged { barraConFoco.value = it.isFocused },
                )
                Text(
                    TiempoDerecha.texto(modoTiempo.value, p / 1000.0, d / 1000.0), color = Piel.TEXTO, fontSize = 15.sp,
                    modifier = Modifier.clickable {
                        // Switches between total and remaining time and saves the choice, so later
                        // screens start with it through `op.tiempoDerecha`.
                        modoTiempo.value = if (modoTiempo.value == TiempoDerecha.TOTAL) TiempoDerecha.QUEDA else TiempoDerecha.TOTAL
                        Ajustes.poner(TiempoDerecha.CLAVE, modoTiempo.value)
                    },
                )
            }
            // Los botones que no caben a lo ancho (un móvil en vertical) pasan a otra línea.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                // The seek buttons repeat while held. Each repeat is one press for `pedirSalto`,
                // so long holds reach the tripled step.
                Boton(Icons.Filled.FastRewind, toque, repetir = true) { alSaltar(-1) }
                // The play button carries `focoPlay`, the target that `quitarAviso`, `cerrarLista`
                // and `verControles` send focus back to.
                Boton(if (rep.reproduciendo) Icons.Filled.Pause else Icons.Filled.PlayArrow, toque, Modifier.focusRequester(focoPlay)) { alPausa() }
                Boton(Icons.Filled.FastForward, toque, repetir = true) { alSaltar(+1) }
                if (s.siguiente != null) Boton(Icons.Filled.SkipNext, toque) { alSiguiente() }
                Spacer(Modifier.weight(1f))
                // The end time is now plus the time left, formatted as 24-hour HH:MM. At 21:00
                // with 5,400,000 ms left it reads 22:30. It is hidden for live streams.
                if (d > 0 && !rep.directo) {
                    val fin = ahora + (d - p)
                    Text("Acaba a las %tR".format(fin), color = Piel.TENUE, fontSize = 14.sp)
                }
                // The list open now is kept in `volverA`, so `cerrarLista` goes back to it instead
                // of closing everything.
                Boton(Icons.Filled.Audiotrack, toque) { volverA.value = lista.value; lista.value = LISTA_AUDIO }
                Boton(Icons.Filled.Subtitles, toque) { volverA.value = lista.value; lista.value = LISTA_SUBS }
                Boton(Icons.Filled.Settings, toque) { volverA.value = lista.value; lista.value = LISTA_OPCIONES }
                s.enviarATele?.let { enviar -> Boton(Icons.Filled.Cast, toque) { enviar(s.url) } }
                if (s.detalles != null) Boton(Icons.Filled.Info, toque) { detalles.value = !detalles.value }
            }
        }
    }
}

/** Un botón de los controles: con el mando (OK) y con el dedo; [repetir] lo repite mientras se mantiene. */
@Composable
private fun Boton(icono: ImageVector, toque: Toque, modifier: Modifier = Modifier, repetir: Boolean = false, f: () -> Unit) {
    // Key and pointer handlers live longer than one recomposition. Reading through updated state
    // makes them call the newest `f`.
    val accion = rememberUpdatedState(f)
    var foco by remember { mutableStateOf(false) }
    Box(
        modifier.size(48.dp).background(if (foco) Piel.ROSA else Color.White.copy(alpha = 0.12f), RoundedCornerShape(24.dp))
            .onFocusChanged { foco = it.isFocused }
            .onKeyEvent(if (repetir) RepetibleTecla(accion) else PulsableTecla(accion))
            .focusable()
            .pointerInput(repetir, if (repetir) RepetibleGestureHandler(toque, accion) else PulsableToque(toque, accion)),
        contentAlignment = Alignment.Center,
    ) { Icon(icono, null, tint = Piel.TEXTO) }
}

/** Un aviso sobre el vídeo; si [alPulsar] hace algo, con el foco para pulsarlo. */
@Composable
private fun Cartel(a: Aviso, toque: Toque, focoAviso: FocusRequester, focoEnCartel: MutableState<Boolean>, modifier: Modifier, alPulsar: () -> Unit) {
    // Keying `pointerInput` on the notice restarts the gesture handler for each new card. The
    // action is read through updated state.
    val accion = rememberUpdatedState(alPulsar)
    Row(
        modifier.padding(24.dp).background(Piel.alfa(Piel.OSCURO, 230), RoundedCornerShape(12.dp))
            .focusRequester(focoAviso).onFocusChanged { focoEnCartel.value = it.isFocused }
            .onKeyEvent(PulsableTecla(accion)).focusable().pointerInput(a, PulsableToque(toque, accion))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        a.icono?.let { Icon(it, null, tint = Piel.ROSA) }
        Text(a.texto, color = Piel.TEXTO, fontSize = 16.sp)
    }
}

/** La lista abierta: el audio, los subtítulos o las opciones del vídeo; lo elegido que la cierra lo hace con [alCerrar], como Atrás. */
@Composable
private fun ListaDelVideo(
    cual: Int, rep: Reproductor, s: SesionVideo, op: Opciones, lista: MutableState<Int?>, mudo: MutableState<Boolean>, modifier: Modifier,
    alCerrar: () -> Unit, alElegirDeFuera: (SubFuera) -> Unit,
) {
    // Every entry carries its own action. Entries in the audio and subtitle lists apply the
    // choice, remember it under `s.recordarEn` and then close like Back.
    val entradas = when (cual) {
        LISTA_AUDIO -> rep.pistas.filter { it.tipo == "audio" }.map { p ->
            OpcionLista(p.rotulo, p.elegida) {
                rep.elegir("audio", p)
                Recordadas.apuntar(s.recordarEn, audio = Recordadas.recordarAudio(p))
                alCerrar()
            }
        }
        // "Sin subtítulos" shows the check only when no subtitle track is selected.
        LISTA_SUBS -> listOf(OpcionLista("Sin subtítulos", rep.pistas.none { it.tipo == "subtitulos" && it.elegida }) {
            rep.elegir("subtitulos", null)
            Recordadas.apuntar(s.recordarEn, sub = Recordadas.recordarSub(null, null, null))
            alCerrar()
        }) + rep.pistas.filter { it.tipo == "subtitulos" }.map { p ->
            OpcionLista(p.rotulo, p.elegida) {
                rep.elegir("subtitulos", p)
                Recordadas.apuntar(s.recordarEn, sub = Recordadas.recordarSub(p, null, null))
                alCerrar()
            }
        } + LoElegido.subsFuera.map { f ->
            OpcionLista(f.texto, false) {
                alElegirDeFuera(f)
                Recordadas.apuntar(s.recordarEn, sub = Recordadas.recordarSub(null, f, null))
                alCerrar()
            }
        }
        // Lo elegido en una de las listas de las opciones se pone ya y se vuelve a las opciones.
        LISTA_IMAGEN -> Opciones.ENCAJES.map { e ->
            OpcionLista(e, op.encaje == e) { op.poner("imagen", e); lista.value = LISTA_OPCIONES }
        }
        LISTA_TAMANO_SUBS -> Opciones.TAMANOS_SUBS.map { t ->
            OpcionLista("×$t", op.tamSubs == t) { op.poner("tam_subs", t); lista.value = LISTA_OPCIONES }
        }
        LISTA_RETRASO_SUBS -> Opciones.RETRASOS.map { r ->
            OpcionLista("$r s", op.retrasoMs == (r * 1000).toLong()) {
                op.poner("subs_retraso", r)
                // The player's delay is set in microseconds: 0.5 s is stored as 500 ms and set as
                // 500,000 µs.
                rep.retrasoUs.set(op.retrasoMs * 1000)
                lista.value = LISTA_OPCIONES
            }
        }
        LISTA_ALTURA_SUBS -> Opciones.ALTURAS.map { h ->
            OpcionLista(Opciones.rotuloAltura(h), op.alturaSubs == h) { op.poner("subs_altura", h); lista.value = LISTA_OPCIONES }
        }
        else -> listOf(
            OpcionLista("Modo noche", rep.noche) { rep.ponerNoche(!rep.noche) },
            OpcionLista("Sin sonido", mudo.value) { mudo.value = !mudo.value; rep.jugador.volume = if (mudo.value) 0f else 1f },
        ) + Opciones.VELOCIDADES.map { v ->
            OpcionLista("Velocidad ×$v", op.velocidad == v) { op.poner("velocidad", v); rep.jugador.setPlaybackSpeed(v.toFloat()); alCerrar() }
        } + listOf(
            OpcionLista("Imagen: ${op.encaje}", false) { lista.value = LISTA_IMAGEN },
            OpcionLista("Subtítulos: tamaño ×${op.tamSubs}", false) { lista.value = LISTA_TAMANO_SUBS },
            OpcionLista("Subtítulos: retraso ${op.retrasoMs / 1000.0} s", false) { lista.value = LISTA_RETRASO_SUBS },
            OpcionLista("Altura: ${Opciones.rotuloAltura(op.alturaSubs)}", false) { lista.value = LISTA_ALTURA_SUBS },
        )
    }
    // Al abrirse (o pasar a otra lista) el foco va a la entrada elegida (✓), o a la primera, para moverse con el mando.
    val foco = remember { FocusRequester() }
    // The focus goes to the checked entry. With none checked, `indexOfFirst` returns -1, which is
    // raised to the first row.
    val conFoco = entradas.indexOfFirst { it.elegida }.coerceAtLeast(0)
    // Keyed on `cual`, so moving to another list focuses its entry again.
    LaunchedEffect(cual) { enfocarTrasRetardo(foco) }
    LazyColumn(
        modifier.width(360.dp).padding(24.dp).background(Piel.alfa(Piel.OSCURO, 235), RoundedCornerShape(16.dp)).padding(vertical = 10.dp),
    ) {
        itemsIndexed(entradas) { i, e ->
            // La entrada con el foco se ve resaltada.
            var enfocada by remember { mutableStateOf(false) }
            // Only the row at `conFoco` is tied to the requester.
            Row(
                Modifier.fillMaxWidth().then(if (i == conFoco) Modifier.focusRequester(foco) else Modifier)
                    .background(if (enfocada) Piel.alfa(Piel.ROSA, 110) else Color.Transparent)
                    .onFocusChanged { enfocada = it.isFocused }.clickable { e.hacer() }.padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(Modifier.size(20.dp)) { if (e.elegida) Icon(Icons.Filled.Check, null, tint = Piel.ROSA) }
                Text(e.texto, color = Piel.TEXTO, fontSize = 16.sp)
            }
        }
        // For example, a video with no audio tracks yields an empty list, so this text is shown
        // instead.
        if (entradas.isEmpty()) item { Text("Nada que elegir en este vídeo.", color = Piel.TENUE, fontSize = 15.sp, modifier = Modifier.padding(18.dp)) }
    }
}

/** Los detalles del vídeo sobre la imagen, a la izquierda. */
@Composable
fun DetallesReproduccion(video: DetallesVideo) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        PanelDetalles(video, 1f, 32.dp, maxWidth, maxHeight)
    }
}

/** Lo técnico de lo que se ve: imagen, descodificador, sonido, colchón y el estado del motor. */
@Composable
fun InfoTecnica(rep: Reproductor, s: SesionVideo, modifier: Modifier = Modifier) {
    // A failing or missing engine state gives an empty map, so only the player's own lines appear.
    val motor = cargarMapaOVacio { s.estadoMotor?.invoke() ?: emptyMap<Any, Any>() }
    val audio = rep.pistas.firstOrNull { it.tipo == "audio" && it.elegida }
    // `listOfNotNull` drops the lines that do not apply, such as no selected audio, no HDR10+ data
    // or no conversion.
    val lineas = listOfNotNull(
        "Imagen: ${rep.formato}",
        "Descodificador: ${rep.decodificador}",
        audio?.let { "Sonido: ${it.rotulo}" + if (rep.audioAc3) " (a AC3)" else "" },
        "Estado: ${rep.estado} · colchón ${rep.colchonMs / 1000.0} s",
        rep.hdr10Mas.takeIf { it.isNotEmpty() }?.let { "HDR10+: $it" },
        if (rep.dvConvertido) "Dolby Vision: perfil 7 a 8.1" else null,
    ) + motor.map { (k, v) -> "$k: $v" }
    Column(modifier.padding(24.dp).background(Piel.alfa(Piel.OSCURO, 220), RoundedCornerShape(12.dp)).padding(16.dp)) {
        lineas.forEach { Text(it, color = Piel.TEXTO, fontSize = 13.sp) }
    }
}

/** Al llegar las pistas: el audio y los subtítulos recordados, los del capítulo anterior o los de los ajustes. */
private fun elegirAlEmpezar(rep: Reproductor, s: SesionVideo, op: Opciones, pistas: List<Pista>) {
    // The tracks are stored in `LoElegido`, where `irAlSiguiente` later reads the selected ones.
    LoElegido.audios = pistas.filter { it.tipo == "audio" }
    LoElegido.subs = pistas.filter { it.tipo == "subtitulos" }
    val recordado = Recordadas.de(s.recordarEn)
    // The previous episode's choice counts only when this session was opened as its next one.
    val prefs = if (s.deSiguiente) Prefs.paraElSiguiente else null
    val el = s.eleccion
    // The wanted audio comes from the previous episode first, then from what was remembered for
    // `recordarEn`, then from the session's own pick. If none of these matches a track, the
    // general audio order and original-language rules decide.
    val audioQuerido = prefs?.audio ?: recordado?.a ?: el?.let { Recordadas.Audio(it.audioGrupo, it.audioIndice, it.audioIdioma, it.audioNombre) }
    val audio = Recordadas.audioRecordado(pistas, audioQuerido)
        ?: elegirAudio(pistas, op.audioOrden, s.idiomaOriginal, op.originalConSubs)
    // The player is switched only when the chosen track is not already active.
    if (audio != null && !audio.elegida) rep.elegir("audio", audio)
    // A remembered video subtitle is used as is. A remembered "none" means no subtitles. Anything
    // else falls back to the mode and language in the settings.
    val sub = when (val r = Recordadas.subRecordado(pistas, null, prefs?.sub ?: recordado?.s, null)) {
        is Recordadas.SubElegido.DelVideo -> r.pista
        Recordadas.SubElegido.Ninguno -> null
        else -> elegirSub(pistas, audio, op.subsModo, op.subsIdioma)
    }
    rep.elegir("subtitulos", sub, false)
}

/** Guarda por dónde va el vídeo y, pasado el punto de visto, lo da por visto. */
internal fun guardar(op: Opciones, s: SesionVideo, dur: State<Long>, pos: State<Long>) {
    val p = pos.value / 1000.0
    val d = dur.value / 1000.0
    // Nothing is saved without a known duration or in private mode.
    if (d <= 0.0 || op.privado) return
    s.alProgreso?.invoke(p, d)
    // The video counts as seen once the position passes the share `vistoAl`. With d = 3000 and
    // 0.9, that is from 2700 s on.
    if (p >= d * op.vistoAl) s.alVisto?.invoke()
}

/** Hay algo abierto encima del vídeo: una lista o una capa de la app. */
internal fun MutableState<Int?>.encimaAbierto(): Boolean = value != null || EncimaDelVideo.abiertas > 0

/** El aviso lleva un botón que se puede pulsar. */
internal fun avisoConBoton(aviso: MutableState<Aviso?>): Boolean = aviso.value?.clase in setOf("seguir", "saltar", "sigues", "siguiente")

/** Pide el foco un poco después, cuando lo enfocado ya está en pantalla. */
internal fun enfocar(alcance: CoroutineScope, foco: FocusRequester) {
    // The request is sent in a coroutine, so callers can ask for focus right after changing what
    // is shown.
    alcance.launch { enfocarTrasRetardo(foco) }
}

/** Baja un subtítulo de fuera y lo pone en el vídeo; si no se puede bajar, lo dice en un aviso. */
internal suspend fun ponerDeFuera(
    rep: Reproductor, alcance: CoroutineScope, aviso: MutableState<Aviso?>, avisoJob: MutableState<Job?>, nombre: String, codigo: String,
    bajar: suspend () -> File?,
) {
    // Cancellation is rethrown so leaving the screen stops the download without a notice. Other
    // failures show the error message, or a default text.
    val archivo = try {
        bajar()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        avisoTexto(alcance, aviso, avisoJob, e.message ?: "No se ha podido bajar el subtítulo.")
        null
    }
    archivo?.let { rep.ponerSubtitulo(it, nombre, codigo) }
}

/** Un aviso de texto que se va solo a los cuatro segundos. */
internal fun avisoTexto(alcance: CoroutineScope, aviso: MutableState<Aviso?>, avisoJob: MutableState<Job?>, texto: String) {
    // A new notice replaces the current one and cancels the earlier timer. The identity check
    // keeps a timer from clearing a newer notice.
    val este = Aviso("texto", texto)
    aviso.value = este
    avisoJob.value?.cancel()
    avisoJob.value = alcance.launch {
        delay(4000)
        if (aviso.value === este) aviso.value = null
    }
}

/** Quita el aviso y devuelve el foco a los controles o a la pantalla. */
internal fun quitarAviso(focoPlay: FocusRequester, focoRaiz: FocusRequester, aviso: MutableState<Aviso?>, controles: MutableState<Boolean>, alcance: CoroutineScope) {
    aviso.value = null
    // Focus goes to play when the controls are visible. Otherwise it goes to the root, which is
    // always focusable.
    enfocar(alcance, if (controles.value) focoPlay else focoRaiz)
}

/** Oculta los controles dentro de un rato si el vídeo sigue y no hay nada abierto. */
internal fun programarOcultar(alcance: CoroutineScope, ocultarJob: MutableState<Job?>, rep: Reproductor, focoRaiz: FocusRequester, focoAviso: FocusRequester, controles: MutableState<Boolean>, lista: MutableState<Int?>, aviso: MutableState<Aviso?>) {
    // Only one hide timer exists at a time; each call restarts the five seconds.
    ocultarJob.value?.cancel()
    ocultarJob.value = alcance.launch {
        delay(5000)
        // The conditions are checked after the wait, so pausing or opening a list in the meantime
        // keeps the controls visible.
        if (rep.reproduciendo && !lista.encimaAbierto()) ocultarControles(ocultarJob, controles, aviso, focoRaiz)
    }
}

internal fun ocultarControles(ocultarJob: MutableState<Job?>, controles: MutableState<Boolean>, aviso: MutableState<Aviso?>, focoRaiz: FocusRequester) {
    ocultarJob.value?.cancel()
    ocultarJob.value = null
    controles.value = false
    // The root takes focus only when no card is showing, since a card can hold focus.
    // `runCatching` absorbs any failure of the request.
    if (aviso.value == null) runCatching { focoRaiz.requestFocus() }
}

/** Muestra los controles con el foco en el play (o en el aviso, si [alAviso]). */
internal fun verControles(focoAviso: FocusRequester, focoPlay: FocusRequester, controles: MutableState<Boolean>, alcance: CoroutineScope, ocultarJob: MutableState<Job?>, rep: Reproductor, focoRaiz: FocusRequester, lista: MutableState<Int?>, aviso: MutableState<Aviso?>, alAviso: Boolean = false) {
    // Showing the controls always restarts the hide timer.
    controles.value = true
    enfocar(alcance, if (alAviso) focoAviso else focoPlay)
    programarOcultar(alcance, ocultarJob, rep, focoRaiz, focoAviso, controles, lista, aviso)
}

/** El usuario ha tocado algo: cuenta para los capítulos seguidos y alarga los controles. */
internal fun tocar(tocado: MutableState<Boolean>, controles: MutableState<Boolean>, alcance: CoroutineScope, ocultarJob: MutableState<Job?>, rep: Reproductor, focoRaiz: FocusRequester, focoAviso: FocusRequester, lista: MutableState<Int?>, aviso: MutableState<Aviso?>) {
    // `tocado` records that the user acted. The hide timer is only extended if the controls are
    // already visible.
    tocado.value = true
    if (controles.value) programarOcultar(alcance, ocultarJob, rep, focoRaiz, focoAviso, controles, lista, aviso)
}

/** Pausa o reanuda; en pausa los controles se quedan a la vista. */
internal fun pausa(rep: Reproductor, tocado: MutableState<Boolean>, controles: MutableState<Boolean>, alcance: CoroutineScope, ocultarJob: MutableState<Job?>, focoRaiz: FocusRequester, focoAviso: FocusRequester, lista: MutableState<Int?>, aviso: MutableState<Aviso?>) {
    tocado.value = true
    // The toggle follows `playWhenReady`. Pausing cancels the hide timer, so the controls stay
    // visible while paused.
    if (rep.jugador.playWhenReady) {
        rep.pausar()
        ocultarJob.value?.cancel()
        controles.value = true
    } else {
        // A live stream that is not behind jumps to the player's default position before resuming.
        if (rep.directo && !rep.pasado) rep.jugador.seekToDefaultPosition()
        rep.jugador.playWhenReady = true
        if (controles.value) programarOcultar(alcance, ocultarJob, rep, focoRaiz, focoAviso, controles, lista, aviso)
    }
}

/**
 * Un salto de [sentido] (−1 atrás, +1 adelante). Las pulsaciones seguidas se suman y el salto se
 * hace al parar de pulsar; a partir de la quinta seguida cada una salta el triple.
 */
internal fun pedirSalto(op: Opciones, alcance: CoroutineScope, seguidas: MutableIntState, ultimaRepeticion: MutableState<Long?>, tocado: MutableState<Boolean>, controles: MutableState<Boolean>, ocultarJob: MutableState<Job?>, rep: Reproductor, focoRaiz: FocusRequester, focoAviso: FocusRequester, lista: MutableState<Int?>, aviso: MutableState<Aviso?>, seguidasDesde: MutableState<Long?>, objetivo: MutableState<Long?>, pos: State<Long>, dur: State<Long>, saltoJob: MutableState<Job?>, sentido: Int) {
    tocar(tocado, controles, alcance, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso)
    val ahora = System.currentTimeMillis()
    // A press more than 800 ms after the last one starts a new run: the count resets and the
    // current position becomes the run's start.
    if (ahora - (ultimaRepeticion.value ?: 0L) > 800L) {
        seguidas.intValue = 0
        seguidasDesde.value = pos.value
    }
    ultimaRepeticion.value = ahora
    seguidas.intValue += 1
    // With `salto` at 10, presses 1 to 4 move 10 s each and every press from the fifth on moves 30
    // s.
    val paso = op.salto * 1000L * (if (seguidas.intValue > 4) 3 else 1)
    // With no known duration there is no upper bound; the lower bound is always 0.
    val hasta = if (dur.value > 0) dur.value else Long.MAX_VALUE
    // Steps add up on the pending target instead of the live position, so fast presses are not
    // lost while the seek waits.
    val destino = ((objetivo.value ?: pos.value) + sentido * paso).coerceIn(0L, hasta)
    objetivo.value = destino
    val desde = seguidasDesde.value ?: pos.value
    // The shown offset counts from the run's start in whole seconds. From 100,000 ms, three
    // forward presses give a target of 130,000 and read "+30 s".
    val diferencia = (destino - desde) / 1000
    aviso.value = Aviso("salto", (if (diferencia >= 0) "+" else "−") + "${kotlin.math.abs(diferencia)} s · ${TiempoDerecha.reloj(destino / 1000.0)}",
        if (sentido > 0) Icons.Filled.FastForward else Icons.Filled.FastRewind)
    saltoJob.value?.cancel()
    // The seek happens 600 ms after the last press, and then the run state resets. The seek card
    // is removed only if no other notice has taken its place.
    saltoJob.value = alcance.launch {
        delay(600)
        rep.saltar(destino)
        objetivo.value = null
        seguidasDesde.value = null
        seguidas.intValue = 0
        if (aviso.value?.clase == "salto") aviso.value = null
    }
}

/**
 * Pasa al siguiente capítulo: lo elegido en este va con él y se pide abrirlo; si no se abre, se
 * dice por qué. [aMano] si lo ha pedido el usuario (no la cuenta atrás).
 */
internal fun irAlSiguiente(s: SesionVideo, abriendoSiguiente: AtomicLong, alcance: CoroutineScope, cuentaAtras: MutableState<Boolean>, aviso: MutableState<Aviso?>, alSiguiente: (Prefs?) -> Unit, op: Opciones, dur: State<Long>, pos: State<Long>, avisoJob: MutableState<Job?>, aMano: Boolean = false) {
    // With no next episode this does nothing at all; otherwise the countdown is stopped even when
    // the request is dropped below.
    val sig = s.siguiente ?: return
    cuentaAtras.value = false
    val ahora = System.currentTimeMillis()
    // Una sola apertura a la vez: lo pulsado dos veces seguidas no abre dos.
    if (ahora - abriendoSiguiente.getAndSet(ahora) < 3000L) return
    if (aMano) Seguidos.sinTocar = 0
    guardar(op, s, dur, pos)
    val audio = LoElegido.audios.firstOrNull { it.elegida }
    val sub = LoElegido.subs.firstOrNull { it.elegida }
    // The audio and subtitle tracks selected right now go with the next episode.
    alSiguiente(Prefs(audio?.let { Recordadas.recordarAudio(it) }, Recordadas.recordarSub(sub, null, null)))
    aviso.value = Aviso("abriendo", "Abriendo ${sig.titulo}…", Icons.Filled.SkipNext)
    alcance.launch {
        // `abrir` returns a reason text on failure, and that text replaces the "opening" notice.
        val fallo = sig.abrir()
        if (fallo != null) avisoTexto(alcance, aviso, avisoJob, fallo)
    }
}

/** Cierra la lista (Atrás o lo elegido en ella): se vuelve a la anterior, el foco al play y los controles vuelven a ocultarse solos. */
internal fun cerrarLista(lista: MutableState<Int?>, volverA: MutableState<Int?>, alcance: CoroutineScope, focoPlay: FocusRequester, ocultarJob: MutableState<Job?>, rep: Reproductor, focoRaiz: FocusRequester, controles: MutableState<Boolean>, aviso: MutableState<Aviso?>) {
    // Goes back one level only: from a sub-list to the options, then from the options to nothing.
    lista.value = volverA.value; volverA.value = null; enfocar(alcance, focoPlay)
    programarOcultar(alcance, ocultarJob, rep, focoRaiz, focoPlay, controles, lista, aviso)
}

/**
 * Atrás, una vez por pulsación: cierra lo último abierto (una capa de la app, lista, detalles, panel
 * técnico, cuenta atrás, aviso, controles) y, sin nada abierto, sale del vídeo guardando por dónde va.
 */
internal fun atrasUnaVez(ultimoAtras: LongArray, op: Opciones, rep: Reproductor, lista: MutableState<Int?>, volverA: MutableState<Int?>, detalles: MutableState<Boolean>, tecnica: MutableState<Boolean>, aviso: MutableState<Aviso?>, cuentaAtras: MutableState<Boolean>, siguienteCancelado: MutableState<Boolean>, focoPlay: FocusRequester, focoRaiz: FocusRequester, controles: MutableState<Boolean>, alcance: CoroutineScope, limpia: MutableState<Boolean>, ocultarJob: MutableState<Job?>, alSalir: () -> Unit, s: SesionVideo, dur: State<Long>, pos: State<Long>) {
    val ahora = System.currentTimeMillis()
    // Presses within 250 ms of the last accepted one are ignored.
    if (ahora - ultimoAtras[0] < 250L) return
    ultimoAtras[0] = ahora
    // Only the first matching case acts on each press, from the topmost layer down.
    when {
        EncimaDelVideo.abiertas > 0 -> EncimaDelVideo.cerrar()
        lista.value != null -> cerrarLista(lista, volverA, alcance, focoPlay, ocultarJob, rep, focoRaiz, controles, aviso)
        detalles.value -> detalles.value = false
        tecnica.value -> tecnica.value = false
        // Closing the countdown also records that the next episode was declined.
        cuentaAtras.value -> { cuentaAtras.value = false; siguienteCancelado.value = true }
        aviso.value != null -> quitarAviso(focoPlay, focoRaiz, aviso, controles, alcance)
        // The controls are hidden only while playing. With the video paused, Back exits even if
        // the controls are visible.
        controles.value && rep.reproduciendo -> ocultarControles(ocultarJob, controles, aviso, focoRaiz)
        else -> {
            // Se sale sin nada encima del vídeo mientras se cierra.
            limpia.value = true
            // The player is paused and progress saved before `alSalir`, so the position written is
            // final.
            rep.pausar()
            guardar(op, s, dur, pos)
            alSalir()
        }
    }
}
