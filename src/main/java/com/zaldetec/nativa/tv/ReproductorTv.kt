/*
 * Plays live TV over the rest of the app while Directo holds an open channel. PantallaDirecto
 * builds a Reproductor and resolves the channel's stream, going through an AceStream session when
 * the URL is an AceStream reference. It also shows a corner badge for typed digits or notices, and
 * an info bar. The helper functions share MutableState values that PantallaDirecto remembers: the
 * bar and list flags, and pending Jobs for hiding the bar, notices, digits and time-shift seeks.
 * Each Job is cancelled before a new one replaces it, so only the latest timer fires. Switching
 * channel reopens Directo, and a failing stream moves d.emision to the next untried source.
 */
package com.zaldetec.nativa.tv

import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.AceStream
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.LocalGrupo
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.pantallas.enviarCanalATele
import com.zaldetec.nativa.reproductor.Opciones
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.reproductor.TeclasDelVideo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** La capa del directo: con un canal abierto en [Directo], su reproductor encima de todo. */
@Composable
fun CapaDirecto(app: App) {
    val d = Directo.abierto ?: return
    // key(d) drops all remembered state, the Reproductor included, whenever a different
    // DirectoAbierto is opened.
    key(d) { PantallaDirecto(app, d) }
}

/** Al arrancar, si se pidió, se vuelve al último canal que se estaba viendo en este perfil. */
fun empezarConElUltimo(app: App) {
    // Does nothing unless the setting is on, channels exist and no channel is already open.
    if (!Ajustes.si("tv_al_abrir") || !Tv.hayCanales() || Directo.abierto != null) return
    val (canal, grupo) = Canales.ultimo() ?: return
    // The saved channel key is turned into an id. Any exception or unknown key ends the call
    // silently.
    val id = try { Tv.base.idsDeClaves(listOf(canal)).firstOrNull() } catch (_: Exception) { null } ?: return
    val enGrupo = Canales.ids(grupo)
    val (ids, pos, vista) = enGrupo.indexOf(id).takeIf { it >= 0 }?.let { Triple(enGrupo, it, grupo) }
        ?: Canales.enTodos(id)?.let { Triple(it.first, it.second, Canales.TODOS) } ?: return
    app.ir(Vista.Tv)
    abrirCanal(app, ids, pos, vista, nombreDe(vista, Canales.grupos()))
}

internal fun infoVisible(info: MutableState<Boolean>): Boolean = info.value

/** La lista de canales abierta encima del directo, o null. */
internal fun listaActual(lista: MutableState<Boolean>): Boolean? = lista.value.takeIf { it }

/**
 * Cancels the pending hide timer and hides the bar. It releases focus only when the channel list
 * is not open over the player, and ignores any error freeFocus throws.
 */
internal fun ocultarInfo(ocultar: MutableState<Job?>, info: MutableState<Boolean>, lista: MutableState<Boolean>, foco: FocusRequester) {
    ocultar.value?.cancel()
    info.value = false
    if (!lista.value) try { foco.freeFocus() } catch (_: Throwable) {}
}

/** Esconde la barra de información a los [segundos]. */
internal fun programarOcultar(
    alcance: CoroutineScope, ocultar: MutableState<Job?>, lista: MutableState<Boolean>, info: MutableState<Boolean>,
    foco: FocusRequester, segundos: Int,
) {
    // Cancelling the previous Job restarts the countdown, so each call pushes the hide time back
    // to the full delay.
    ocultar.value?.cancel()
    ocultar.value = alcance.launch {
        delay(segundos * 1000L)
        ocultarInfo(ocultar, info, lista, foco)
    }
}

/** Enseña la barra de información; con el mando, su primer botón se lleva el foco. */
internal fun verInfo(
    alcance: CoroutineScope, info: MutableState<Boolean>, ocultar: MutableState<Job?>, lista: MutableState<Boolean>,
    foco: FocusRequester, focoBoton: FocusRequester, porMando: Boolean,
) {
    info.value = true
    programarOcultar(alcance, ocultar, lista, info, foco, 8)
    // Shown by remote, the focus request runs later in a coroutine through FocoDiferido rather
    // than inside this call.
    if (porMando) alcance.launch(block = FocoDiferido(foco))
}

/** Enseña un aviso corto en la esquina. */
private fun avisar(alcance: CoroutineScope, aviso: MutableState<String?>, avisoJob: MutableState<Job?>, texto: String) {
    // A newer notice replaces the current one and restarts the 2.5 s timer that clears it.
    avisoJob.value?.cancel()
    aviso.value = texto
    avisoJob.value = alcance.launch {
        delay(2500)
        aviso.value = null
    }
}

/** Atrás: la barra visible se esconde; si no, dos veces seguidas cierran el directo. */
internal fun atrasDelDirecto(
    atrasEn: LongArray, app: App, lista: MutableState<Boolean>, info: MutableState<Boolean>,
    ocultar: MutableState<Job?>, foco: FocusRequester,
) {
    if (infoVisible(info)) {
        ocultarInfo(ocultar, info, lista, foco)
        return
    }
    val ahora = System.currentTimeMillis()
    // Two Back presses less than 2000 ms apart close the player. Presses at 10 000 and 11 500 ms
    // close it; at 10 000 and 12 500 ms the second press only shows the warning again and stores
    // its own time.
    if (ahora - atrasEn[0] < 2000) {
        Directo.cerrar()
    } else {
        atrasEn[0] = ahora
        app.avisar("Pulsa otra vez para salir.")
    }
}

internal fun alternarMudo(rep: Reproductor, mudo: MutableState<Boolean>) {
    mudo.value = !mudo.value
    // Volume is set straight to 0 or to full 1, so unmuting always restores full volume.
    rep.jugador.volume = if (mudo.value) 0f else 1f
}

/** Pasa al canal [nuevo] de la cola (el bloqueado pide el PIN), enseñando su número y su nombre. */
private fun cambiarA(
    app: App?, d: DirectoAbierto, nuevo: Int, alcance: CoroutineScope, aviso: MutableState<String?>, avisoJob: MutableState<Job?>,
    info: MutableState<Boolean>, ocultar: MutableState<Job?>, lista: MutableState<Boolean>, foco: FocusRequester,
    focoBoton: FocusRequester,
) {
    // An id with no channel row aborts the switch, leaving the current channel playing.
    val c = Canales.fila(d.ids[nuevo]) ?: return
    // With an App, the switch goes through abrirCanal. zapping passes null and reopens Directo
    // directly, because it has already skipped locked channels.
    if (app != null) abrirCanal(app, d.ids, nuevo, d.grupo, d.nombreGrupo) else Directo.abrir(d.ids, nuevo, d.grupo, d.nombreGrupo)
    avisar(alcance, aviso, avisoJob, "${Canales.numeroEn(d.grupo, nuevo, c)} · ${c.nombre}")
    verInfo(alcance, info, ocultar, lista, foco, focoBoton, false)
}

/** Zapping: el canal siguiente o el anterior de la cola, saltando los bloqueados sin PIN reciente (no se pide). */
internal fun zapping(
    d: DirectoAbierto, alcance: CoroutineScope, aviso: MutableState<String?>, avisoJob: MutableState<Job?>,
    info: MutableState<Boolean>, ocultar: MutableState<Job?>, lista: MutableState<Boolean>, foco: FocusRequester,
    focoBoton: FocusRequester, paso: Int,
) {
    // A channel qualifies only if its row exists and it is unlocked or a PIN was entered recently.
    // When siguienteCanal returns null, nothing changes.
    val nuevo = OrdenTv.siguienteCanal(d.indice, d.ids.size, paso) { i ->
        Canales.fila(d.ids[i])?.let { !Canales.bloqueado(it) || Pin.reciente() } == true
    } ?: return
    cambiarA(null, d, nuevo, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton)
}

/** Vuelve al canal que se veía antes. */
internal fun volverAlAnterior(
    d: DirectoAbierto, app: App, alcance: CoroutineScope, aviso: MutableState<String?>, avisoJob: MutableState<Job?>,
    info: MutableState<Boolean>, ocultar: MutableState<Job?>, lista: MutableState<Boolean>, foco: FocusRequester,
    focoBoton: FocusRequester,
) {
    // If there is no previous id, or it is no longer in the queue, the position is -1 and only a
    // notice is shown.
    val antes = d.ids.indexOf(d.anterior ?: -1L)
    if (antes < 0) {
        avisar(alcance, aviso, avisoJob, "No hay canal anterior.")
        return
    }
    cambiarA(app, d, antes, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton)
}

/** Una cifra del mando: se juntan y, tras una pausa, llevan al canal con ese número. */
internal fun cifra(
    alcance: CoroutineScope, cifras: MutableState<String>, cifrasJob: MutableState<Job?>, d: DirectoAbierto, app: App,
    aviso: MutableState<String?>, avisoJob: MutableState<Job?>, info: MutableState<Boolean>, ocultar: MutableState<Job?>,
    lista: MutableState<Boolean>, foco: FocusRequester, focoBoton: FocusRequester, n: Int,
) {
    // At most five digits are collected. Further presses are dropped until the timer empties the
    // buffer.
    if (cifras.value.length >= 5) return
    cifras.value += n
    cifrasJob.value?.cancel()
    // Each digit restarts the 1.5 s wait, so pressing 1 then 2 quickly opens channel 12 once, not
    // channel 1 and then 2.
    cifrasJob.value = alcance.launch {
        delay(1500)
        val numero = cifras.value.toIntOrNull()
        cifras.value = ""
        if (numero == null) return@launch
        // The number lookup runs on the IO dispatcher and null positions are discarded. One match
        // switches at once. Several open a chooser, and closing that chooser re-requests focus.
        val sitios = withContext(Dispatchers.IO) { Canales.conNumero(d.ids, d.grupo, numero) }.filterNotNull()
        when {
            sitios.isEmpty() -> avisar(alcance, aviso, avisoJob, "No hay ningún canal con el número $numero.")
            sitios.size == 1 -> cambiarA(app, d, sitios[0], alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton)
            else -> elegirPorNumero(app, numero, d.ids, sitios, { alcance.launch(block = FocoDiferido(foco)) }) {
                cambiarA(app, d, it, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton)
            }
        }
    }
}

/** Si el canal se está viendo de archivo, y se puede mover en el tiempo. */
internal fun enDiferido(d: DirectoAbierto, rep: Reproductor): Boolean =
    d.programa != null && rep.jugador.isCurrentMediaItemSeekable

/** ◀ ▶ en diferido: suma los saltos y, tras una pausa, salta de una vez. */
internal fun mover(
    d: DirectoAbierto, alcance: CoroutineScope, rep: Reproductor, objetivo: MutableState<Double?>,
    objetivoJob: MutableState<Job?>, aviso: MutableState<String?>, avisoJob: MutableState<Job?>, delta: Int,
) {
    // Steps add up from the pending target or, if there is none, from the current position in
    // seconds. At 120 s, two presses of +10 give 130 and then 140 before any seek.
    val destino = (objetivo.value ?: (rep.jugador.currentPosition / 1000.0)) + delta
    // Clamped at 0, so repeated ◀ presses cannot move before the start of the stream.
    objetivo.value = destino.coerceAtLeast(0.0)
    // The notice shows clock time: the programme start, or d.desde when there is no programme,
    // plus the target in seconds.
    val desde = d.programa?.inicio ?: d.desde
    avisar(alcance, aviso, avisoJob, hora(desde + objetivo.value!!.toLong()))
    objetivoJob.value?.cancel()
    objetivoJob.value = alcance.launch {
        // After 600 ms without another step, the player seeks once to target × 1000 ms and the
        // target is cleared.
        delay(600)
        objetivo.value?.let { rep.jugador.seekTo((it * 1000).toLong()) }
        objetivo.value = null
    }
}

/** El reproductor de la tele en directo: el canal de [d], con zapping, cifras, barra y avisos. */
@Composable
fun PantallaDirecto(app: App, d: DirectoAbierto) {
    val contexto = LocalContext.current
    // The player is created once for this screen, with options taken from a map copy of the
    // current settings.
    val rep = remember { Reproductor(contexto, Opciones(Ajustes.valores.toMap())) }
    // One-slot holder for the current AceStream session, so the opening effect and the disposer
    // can reach and stop it.
    val aceAhora = remember { arrayOfNulls<AceStream.Sesion>(1) }
    val alcance = rememberCoroutineScope()
    val lista = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf(false) }
    val ocultar = remember { mutableStateOf<Job?>(null) }
    val mudo = remember { mutableStateOf(false) }
    val cifras = remember { mutableStateOf("") }
    val cifrasJob = remember { mutableStateOf<Job?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val avisoJob = remember { mutableStateOf<Job?>(null) }
    val objetivo = remember { mutableStateOf<Double?>(null) }
    val objetivoJob = remember { mutableStateOf<Job?>(null) }
    val barraHasta: MutableLongState = remember { mutableLongStateOf(0L) }
    val foco = remember { FocusRequester() }
    val focoBoton = remember { FocusRequester() }
    // One-element array that lets atrasDelDirecto keep the time of the last Back press between key
    // events.
    val atrasEn = remember { LongArray(1) }
    val tecla = remember {
        PantallaDirectoTecla(rep, atrasEn, app, lista, info, ocultar, foco, mudo, alcance, cifras, cifrasJob, d, aviso,
            avisoJob, focoBoton, objetivo, objetivoJob, barraHasta)
    }
    // Las teclas llegan de la actividad antes que a la navegación.
    val propia: (android.view.KeyEvent) -> Boolean = remember { { ev -> tecla(KeyEvent(ev)) } }
    // On entry, this marks the app and Tv as watching, frees navigation and routes activity keys
    // to this player. It also keeps the screen on. The returned VideoDisposer gets the handler,
    // player, session slot and window, and Compose runs it when the screen leaves.
    DisposableEffect(Unit) {
        app.viendo = true
        app.nav.libre = true
        Tv.viendo = true
        TeclasDelVideo.tecla = propia
        app.actividad?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        VideoDisposer(propia, rep, aceAhora, app, app.actividad?.window)
    }
    // Las cifras que la actividad toma cuando hay algo encima del directo.
    val espera = remember { Ref.ObjectRef<Job?>() }
    DisposableEffect(Unit) {
        // Handles digits the activity passes in while something covers the player. It stores the
        // pending digit Job in espera, which TeclaDisposable receives.
        val propiaCifras: (Int) -> Boolean = { n ->
            cifra(alcance, cifras, cifrasJob, d, app, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, n)
            espera.element = cifrasJob.value
            true
        }
        CifrasTv.tecla = propiaCifras
        TeclaDisposable(propiaCifras, espera)
    }
    // Con la app detrás se pausa; al volver, el directo sigue desde su borde.
    LaunchedEffect(rep) { Delante.flujo.collect(PlaybackStateCollector(rep)) }
    // Sin la barra, el foco vuelve a la superficie del directo.
    LaunchedEffect(info.value) { if (!info.value) enfocarBotonTrasPausaA(focoBoton, info) }

    // Cada apertura (o emisión elegida) resuelve el canal y lo pone.
    LaunchedEffect(d.vez, d.emision) {
        // Keyed on d.vez and d.emision, so both a reopen and a change of source run this again.
        val id = d.ids.getOrNull(d.indice) ?: return@LaunchedEffect
        val canal = withContext(Dispatchers.IO) { Canales.fila(id) } ?: return@LaunchedEffect
        Canales.apuntarReciente(canal)
        Canales.apuntarUltimo(canal, d.grupo)
        // Sources are reloaded only when the channel changes. The tried set is then reset and
        // source 0 is used.
        if (d.emisionesDe != id) {
            d.emisiones = withContext(Dispatchers.IO) { Canales.emisiones(canal) }
            d.emisionesDe = id
            d.probadas.clear()
            d.emision = 0
        }
        // Marks the current source as tried, so the error handler never picks it again for this
        // channel.
        d.probadas += d.emision
        val programa = d.programa
        val abrir = try {
            // With a programme, the archive from d.desde to the programme's end is opened;
            // otherwise abrirCanalDiferido is used. Any exception is handled the same as having no
            // stream.
            if (programa != null) Tv.abrir(canal, d.desde, programa.fin) else abrirCanalDiferido(d, canal)
        } catch (e: Exception) {
            null
        }
        if (abrir == null) {
            avisar(alcance, aviso, avisoJob, if (programa != null) "Este programa ya no está en el archivo." else "No se ha podido abrir el canal.")
            return@LaunchedEffect
        }
        // The previous AceStream session is stopped before any new URL is chosen, whether or not
        // the new stream uses AceStream.
        AceStream.parar(aceAhora[0])
        aceAhora[0] = null
        val ref = AceStream.referencia(abrir.url)
        // An AceStream reference opens a session that is stored in aceAhora, and the player uses
        // its ver URL. Any other URL is played as it is.
        val url = if (ref != null) {
            try {
                AceStream.abrir(contexto, ref).also { aceAhora[0] = it }.ver
            } catch (e: Exception) {
                avisar(alcance, aviso, avisoJob, "AceStream no contesta.")
                return@LaunchedEffect
            }
        } else abrir.url
        rep.abrirDirecto(url, abrir.cabeceras, drm = abrir.drm)
        verInfo(alcance, info, ocultar, lista, foco, focoBoton, false)
    }
    // Si el canal falla, se prueba la siguiente emisión del mismo canal en otra fuente.
    LaunchedEffect(rep.error) {
        // On each new error, the next untried source is chosen. d.emision is one of the keys of
        // the opening effect. When no source is left, only a notice is shown.
        if (rep.error == null) return@LaunchedEffect
        val otra = Juntar.INSTANCE.siguiente(d.emision, d.emisiones.size, d.probadas)
        if (otra != null) d.emision = otra else avisar(alcance, aviso, avisoJob, "El canal no emite ahora.")
    }
    // El estado del motor de AceStream, mientras lo haya.
    val ace by produceState<Any?>(null, d.vez) {
        // Polls the session's state on the IO dispatcher every 2 s for the current d.vez. The
        // value is null while there is no session.
        while (true) {
            value = aceAhora[0]?.let { withContext(Dispatchers.IO, EstadoDeSesion(it)) }
            delay(2000)
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focoBoton).focusable()
            .pointerInput(d, PantallaDirectoToque(lista, info, ocultar, foco, alcance, focoBoton))
            .pointerInput(d, PantallaDirectoArrastre(d, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton)),
    ) {
        AndroidView(
            factory = { ctx ->
                FrameLayout(ctx).apply {
                    // The wrapper and its children take no focus, so remote keys stay with the
                    // Compose surface that holds focoBoton.
                    isFocusable = false
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    (rep.marco.parent as? ViewGroup)?.removeView(rep.marco)
                    addView(rep.marco, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Typed digits win over a notice. Digits are drawn larger and left untranslated.
        val texto = cifras.value.ifEmpty { aviso.value }
        if (texto != null) {
            Box(Modifier.align(Alignment.TopEnd).padding(24.dp).background(Piel.alfa(Color.Black, 170), RoundedCornerShape(10.dp)).padding(14.dp, 8.dp)) {
                Texto(texto, if (cifras.value.isNotEmpty()) 32f else 16f, Color.White, FontWeight.Bold, maxLineas = 1, traducir = cifras.value.isEmpty())
            }
        }
        // Lo que se abre encima (canales, guía, envío…) tapa la barra.
        if (info.value && app.capas.isEmpty()) {
            // The peer count is passed only when the AceStream state is a map. The progress line
            // is drawn thicker while barraHasta is still ahead of the current time.
            BarraDelDirecto(app, d, rep, mudo, lista, foco, focoBoton, info, alcance, (ace as? Map<*, *>)?.get("torrent_pares"),
                System.currentTimeMillis() < barraHasta.longValue, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** La barra se va: se cierra su capa del navegador y, sin nada encima, las teclas vuelven al directo. */
private fun soltarBarra(app: App, grupo: GrupoUi) {
    // Closes the navigator layer only if this bar's group is still its root, so a layer opened on
    // top in the meantime stays open.
    if (app.nav.motor.raiz === grupo) app.nav.cerrar()
    // With no overlays left, navigation is freed again only while a channel is still open.
    if (app.capas.isEmpty()) app.nav.libre = Directo.abierto != null
}

/** La barra de información: el canal, lo que emite y los accesos a la lista, la guía, ★ y el sonido. */
@Composable
private fun BarraDelDirecto(
    app: App, d: DirectoAbierto, rep: Reproductor, mudo: MutableState<Boolean>, lista: MutableState<Boolean>,
    foco: FocusRequester, focoBoton: FocusRequester, info: MutableState<Boolean>, alcance: CoroutineScope, pares: Any?,
    resaltada: Boolean, modifier: Modifier,
) {
    // With no row for the current id, no bar is drawn.
    val c = d.ids.getOrNull(d.indice)?.let { Canales.fila(it) } ?: return
    val ahora = System.currentTimeMillis() / 1000
    // A locked channel without a recent PIN shows no logo and no programme data.
    val bloqueado = Canales.bloqueado(c) && !Pin.reciente()
    val programas = if (bloqueado) emptyList() else Canales.ahoraYDespues(c)
    // Archive playback shows its own programme. Otherwise the bar shows the one airing now, with
    // inicio ≤ now < fin: a 20:00–21:00 show counts at 20:59 but not at 21:00.
    val actual = d.programa ?: programas.firstOrNull { it.inicio <= ahora && it.fin > ahora }
    val alVolver: () -> Unit = {
        lista.value = false
        alcance.launch { enfocarBotonTrasPausaB(focoBoton, info) }
    }
    Column(
        modifier.fillMaxWidth().background(Piel.alfa(Color.Black, 200)).padding(24.dp, 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (c.logo.isNotEmpty() && !bloqueado) AsyncImage(c.logo, null, Modifier.size(64.dp, 40.dp))
            Texto("${Canales.numeroEn(d.grupo, d.indice, c)} · ${c.nombre}", 20f, Color.White, FontWeight.Bold, maxLineas = 1, traducir = false)
            if (d.programa != null) Texto("Desde el archivo", 12f, Piel.ROSA)
            if (pares != null) Texto("AceStream · $pares", 12f, Piel.TENUE, traducir = false)
        }
        if (actual != null) {
            Texto("${hora(actual.inicio)} – ${hora(actual.fin)} · ${actual.titulo}", 15f, Color.White, maxLineas = 1, traducir = false)
            BarraPrograma(actual, ahora, Modifier.fillMaxWidth().height(if (resaltada) 6.dp else 3.dp))
        }
        // The "next" line is the first programme, other than the current one, that starts at or
        // after the current one's end, or at or after now when nothing is airing.
        programas.firstOrNull { it !== actual && it.inicio >= (actual?.fin ?: ahora) }?.let {
            Texto("A continuación: ${hora(it.inicio)} · ${it.titulo}", 13f, Piel.TENUE, maxLineas = 1)
        }
        NavFilaPartida(Modifier.focusRequester(foco), "directo barra", espacio = 10.dp) {
            // Mientras se ve la barra, el navegador la recorre con el mando y OK pulsa su botón.
            val grupo = LocalGrupo.current!!
            // While the bar is composed, the navigator owns the remote keys and walks its buttons.
            // Leaving the bar runs soltarBarra.
            DisposableEffect(grupo) {
                app.nav.libre = false
                app.nav.abrir(grupo)
                onDispose { soltarBarra(app, grupo) }
            }
            Boton("Canales", { lista.value = true; abrirCanalesEncima(app, d, alVolver) }, Icons.Filled.List, Estilo.CONTORNO, "directo: canales")
            Boton("Guía", { lista.value = true; abrirGuiaEncima(app, d, alVolver) }, Icons.Filled.CalendarViewWeek, Estilo.CONTORNO, "directo: guía")
            // Without the plan feature, the plan notice is shown instead of toggling the
            // favourite.
            Boton(if (Canales.esFavorito(c)) "Quitar de favoritos" else "Favorito", {
                if (!Planes.favoritosTv()) Planes.avisar(app, Planes.Que.FAVORITOS)
                else app.avisar(if (Canales.alternarFavorito(c)) "Añadido a favoritos." else "Fuera de favoritos.")
            }, Icons.Filled.Star, Estilo.CONTORNO, "directo: favorito")
            Boton(if (mudo.value) "Con sonido" else "Sin sonido", { alternarMudo(rep, mudo) },
                if (mudo.value) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff, Estilo.CONTORNO, "directo: sonido")
            // Se manda a otra tele o a un Chromecast; una vez enviado, aquí se cierra el directo.
            Boton("Enviar a la tele", {
                // lista is set before sending, as the channel and guide buttons do, and alVolver
                // clears it. The audio track index passed on is the selected one among the audio
                // tracks, or -1 when none is selected.
                lista.value = true
                app.nav.alcance.launch {
                    enviarCanalATele(Canales.claveDe(c), c.nombre, d.grupo, app, { Tv.abrir(c) }, { Directo.cerrar() },
                        { rep.leerPistas().filter { it.tipo == "audio" }.indexOfFirst { it.elegida } }, alVolver)
                }
            }, Icons.Filled.Cast, Estilo.CONTORNO, "directo: tele")
        }
    }
}
