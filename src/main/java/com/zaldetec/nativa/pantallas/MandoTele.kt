/*
 * Keeps a phone-side remote on screen while a TV plays a film or channel sent to it, and watches
 * that playback from the background. abrir and abrirCanal record the ControlTele in abierto, start
 * a watcher coroutine on IO and push the Mando dialog as an overlay layer. Both watcher loops and
 * the dialog's one-second poll keep running only while abierto is that same instance; replacing
 * it, or clearing it through cerrar, ends them at their next check. Commands from the dialog go
 * through hacer on IO. ir and syncMandoTele share the noPisarHasta timestamp.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.llegada

/** El mando que aparece encima mientras la tele pone una peli o un canal. Al abrirlo se lanza un
 *  vigilante que sigue lo que hace la tele mientras este control sea el abierto. */
object MandoTele {

    /** El control de la tele que está mandando ahora, si lo hay. */
    @Volatile var abierto: ControlTele? = null

    /**
     * While this is non-null and the dialog has no duration yet, the dialog shows only a spinner
     * with this text; cerrar resets it to null.
     */
    var paso by mutableStateOf<String?>(null)

    /**
     * Chooses the explanatory line at the foot of the dialog; null shows nothing there.
     */
    var forma by mutableStateOf<ReglasEnvio.Forma?>(null)

    private var tele = "" // la tele que manda (lo que pone arriba)
    private var enLaTele: QueVer? = null // la peli (a null si es un canal)
    /**
     * The overlay layer returned by app.encima, kept so volver and cerrar can check whether it is
     * still in app.capas or on top of it.
     */
    private var capa: Capa? = null

    /** Abre el mando para lo que la tele está poniendo y lanza el vigilante. */
    fun abrir(app: App, origen: String, ver: QueVer, enlace: Enlace, control: ControlTele) {
        // Setting abierto first makes any earlier watcher or poll, bound to a different control,
        // fail its identity check and stop.
        abierto = control
        tele = origen
        enLaTele = ver
        app.nav.alcance.launch(Dispatchers.IO) {
            // ultimo is the last position in ms that moved, duracion the last positive duration,
            // ultimaRecarga when the video was last reloaded (0 means never), and paradaSeguidas
            // counts consecutive mid-way stops.
            var ultimo = 0L
            var duracion = 0L
            var ultimaRecarga = 0L
            var avisadoLento = false
            var paradaSeguidas = 0
            while (abierto === control) {
                // The wait comes first, so the first check happens ten seconds after opening.
                delay(10_000)
                // cerca del final: en el último 10 % o a menos de 30 s
                val casiFinal = duracion > 0 && (ultimo >= 9 * duracion / 10 || duracion - ultimo < 30_000)
                // Example with duracion 200_000: the 90 % mark is 180_000, but at ultimo 175_000
                // only 25_000 ms remain, under 30_000, so it already counts as near the end. Until
                // a duration is known this stays false.
                if (casiFinal) {
                    // A failing call counts as not finished, so the loop just tries again on the
                    // next round.
                    val acabado = try { control.acabado() } catch (_: Exception) { false }
                    if (acabado) {
                        try { control.parar() } catch (_: Exception) {}
                        withContext(Dispatchers.Main) { cerrar(app) }
                        return@launch
                    }
                } else if (abierto === control) {
                    val soltado = try { control.soltado() } catch (_: Exception) { false }
                    if (soltado) {
                        val ahora = System.currentTimeMillis()
                        // si ya se volvió a poner hace menos de 5 min, solo se avisa (una vez)
                        if (ultimaRecarga != 0L && ahora - ultimaRecarga <= 300_000) {
                            if (!avisadoLento) {
                                val ligero = try { control.puedeLigero() } catch (_: Exception) { false }
                                withContext(Dispatchers.Main) {
                                    app.avisar(
                                        if (ligero) "La tele ha vuelto a dejar el vídeo: no le llega a tiempo. Prueba «Convertido»."
                                        else "La tele ha vuelto a dejar el vídeo: no le llega a tiempo.",
                                        true
                                    )
                                }
                                avisadoLento = true
                            }
                            // Skipping the rest of the round also skips state polling, so ultimo
                            // and the saved progress do not change this round.
                            continue
                        }
                        withContext(Dispatchers.Main) {
                            app.avisar("La tele ha dejado de reproducirlo: volviendo a ponerlo desde donde iba…")
                        }
                        // Stamped before resuming, so a second drop within five minutes only warns
                        // and does not reload again.
                        ultimaRecarga = ahora
                        // Resumes from the last position that was seen moving, not from the TV's
                        // current one.
                        try { control.reanudar(ultimo) } catch (_: Exception) {}
                        continue
                    }
                }
                // parada a medias dos vueltas seguidas: se para y se cierra el mando
                if (!casiFinal && duracion > 0 && ultimo > 60_000 && abierto === control) {
                    val parado = try { control.paradoAMedias() } catch (_: Exception) { false }
                    if (parado) {
                        // Only rounds that reach the reset below set the counter back to zero. Two
                        // consecutive rounds reporting a stop therefore stop playback and close
                        // the remote; rounds that continue after a drop leave the count unchanged.
                        if (++paradaSeguidas >= 2) {
                            apuntar("Mando: $origen se ha parado sola en ${reloj(ultimo)} (de ${reloj(duracion)})")
                            try { control.parar() } catch (_: Exception) {}
                            withContext(Dispatchers.Main) {
                                cerrar(app)
                                app.avisar("$origen ha parado el vídeo en ${reloj(ultimo)}, antes del final: puedes seguir desde ahí.")
                            }
                            return@launch
                        }
                        continue
                    }
                }
                paradaSeguidas = 0
                // A null result or a failure skips the round, and duracion keeps its previous
                // value.
                val (pos, dur) = try { control.estado() } catch (_: Exception) { null } ?: continue
                if (dur > 0) duracion = dur
                // The position counts as still only when it has not moved and the TV reports
                // paused or stuck. ReglasEnvio.senalDeVida then decides whether Retransmisor gets
                // a keep-alive.
                val quieta = dur > 0 && pos == ultimo &&
                    ((try { control.pausado() } catch (_: Exception) { false }) ||
                        (try { control.atascada() } catch (_: Exception) { false }))
                if (ReglasEnvio.senalDeVida(pos, dur, ultimo, quieta)) Retransmisor.sigueViva()
                // Progress is stored only when the position has moved, converted to seconds:
                // 90_500 ms becomes 90.5.
                if (dur > 0 && pos != ultimo) {
                    ultimo = pos
                    if (!historialApagado()) {
                        Progreso.poner(ver, pos / 1000.0, dur / 1000.0, enlace)
                        Seguimiento.alVer(ver.clave, pos / 1000.0, dur / 1000.0)
                    }
                }
            }
        }
        // The layer is pushed after the watcher starts; its content closes over this control.
        capa = app.encima("Pausa") { Mando(app, origen, ver.rotulo, control) }
    }

    /** Abre el mando para el canal que la tele está poniendo; se cierra solo cuando el puente del
     *  canal deja de estar activo. */
    fun abrirCanal(app: App, origen: String, canal: String, control: ControlTele) {
        // The channel variant clears enLaTele, so volver never reopens a channel remote.
        abierto = control
        tele = origen
        enLaTele = null
        app.nav.alcance.launch(Dispatchers.IO) {
            while (true) {
                // If another control has taken over, the loop returns without closing anything,
                // since that control now owns the layer.
                if (abierto !== control) return@launch
                delay(5_000)
                // Closes after the first five-second round in which PuenteCanal.activo is false
                // while this control is still the open one.
                if (abierto === control && !PuenteCanal.activo) break
            }
            withContext(Dispatchers.Main) { cerrar(app) }
        }
        capa = app.encima("Pausa") { Mando(app, origen, canal, control) }
    }

    /** Vuelve a poner el mando encima si la peli que se abre es la que está en la tele. */
    fun volver(app: App, ver: QueVer): Boolean {
        // Returns false when nothing is being sent, so the caller proceeds as if there were no TV.
        val c = abierto ?: return false
        if (enLaTele?.clave != ver.clave) return false // no es la peli del mando (o es un canal)
        // If the layer is still somewhere in app.capas it is not pushed again; otherwise a new one
        // is built with the stored TV name.
        if (capa?.let { it in app.capas } == true) return true // el mando ya está abierto
        capa = app.encima("Pausa") { Mando(app, tele, ver.rotulo, c) }
        return true
    }

    /**
     * Clearing abierto stops the watcher loops and the dialog poll. With no app given, only
     * abierto and paso are cleared and capa stays as it was.
     */
    fun cerrar(app: App? = null) {
        abierto = null
        paso = null
        val c = capa ?: return
        // The layer is closed only when it is on top. If it sits under another layer it is kept in
        // capa, and volver will then see it still in app.capas.
        if (app != null && app.capas.lastOrNull() === c) {
            capa = null
            app.cerrarEncima()
            return
        }
        if (app != null && c !in app.capas) capa = null
    }

    /** Milisegundos como h:mm:ss, o mm:ss por debajo de una hora. */
    private fun reloj(ms: Long): String {
        // Truncates to whole seconds: 3_725_000 ms gives 3725 s, shown as 1:02:05; 125_000 ms
        // gives 02:05.
        val s = ms / 1000
        if (s >= 3600) return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        return "%02d:%02d".format(s / 60, s % 60)
    }

}

/**
 * El mando de la tele a la que se está enviando: tiempo, pausa, volumen, pistas y envío convertido.
 */
@Composable
internal fun Mando(app: App, nombre: String, titulo: String, tele: ControlTele) {
    // Each value is held as a MutableState so the holder itself can be passed to syncMandoTele,
    // with a delegated var for reading and writing here. pos and dur are in ms.
    val pos = remember { mutableStateOf(0L) }
    val dur = remember { mutableStateOf(0L) }
    val pausadoEstado = remember { mutableStateOf(false) }
    var pausado by pausadoEstado
    val volEstado = remember { mutableStateOf<Double?>(null) }
    var vol by volEstado
    val hayAudiosEstado = remember { mutableStateOf(false) }
    var hayAudios by hayAudiosEstado
    val haySubsEstado = remember { mutableStateOf(false) }
    var haySubs by haySubsEstado
    // Asked once, on first composition; a failure is treated as the TV reporting a position, and
    // the poll can change it later.
    val sinPosEstado = remember {
        mutableStateOf(
            try {
                tele.sinPosicion()
            } catch (e: Exception) {
                false
            }
        )
    }
    var sinPos by sinPosEstado
    // Fixed for the dialog's lifetime: it decides whether the converted-sending block exists at
    // all. puedeLig starts from it but can change.
    val conHueco = remember {
        try {
            tele.puedeLigero()
        } catch (e: Exception) {
            false
        }
    }
    val puedeLigEstado = remember { mutableStateOf(conHueco) }
    var puedeLig by puedeLigEstado
    // Tirones vistos en la tele.
    val paronesEstado = remember { mutableStateOf(0) }
    var parones by paronesEstado
    // Más de 30 Mbps se avisa como enlace pesado.
    val pesado = remember { LoElegido.mbps > 30.0 }
    val arrastrandoEstado = remember { mutableStateOf(false) }
    var arrastrando by arrastrandoEstado
    // Hasta cuándo el sondeo no pisa la posición que se acaba de pedir.
    val noPisarHasta = remember { longArrayOf(0L) }

    // Sondeo de la tele cada segundo, mientras siga siendo la abierta.
    LaunchedEffect(tele) {
        // Ends when another control becomes abierto or cerrar clears it; LaunchedEffect also
        // cancels it when the dialog leaves composition.
        while (MandoTele.abierto === tele) {
            withContext(Dispatchers.IO) {
                syncMandoTele(tele, conHueco, noPisarHasta, arrastrandoEstado, pos, dur, pausadoEstado, volEstado,
                    hayAudiosEstado, haySubsEstado, sinPosEstado, puedeLigEstado, paronesEstado)
            }
            delay(1000)
        }
    }

    // En pantallas bajas las extras van en la fila principal.
    val hueco = LocalConfiguration.current.screenHeightDp < 480

    // Built once as a lambda so the same buttons can go either in the main row or in a row of
    // their own.
    val extras: @Composable () -> Unit = {
        if (vol != null) {
            Boton("", {
                // With no volume known yet it starts from 0.5; 0.5 minus a step of 0.1 gives 0.4,
                // and the result never goes below 0. Local state changes first, so the screen does
                // not wait for the TV.
                val v = ((vol ?: 0.5) - tele.pasoVolumen()).coerceAtLeast(0.0)
                vol = v
                hacer(app) { fijarVolumenPrimero(tele, v) }
            }, Icons.AutoMirrored.Rounded.VolumeDown, Estilo.CONTORNO, "Bajar el volumen")
            Boton("", {
                // The same on the way up, capped at 1.0.
                val v = (tele.pasoVolumen() + (vol ?: 0.5)).coerceAtMost(1.0)
                vol = v
                hacer(app) { fijarVolumenSegundo(tele, v) }
            }, Icons.AutoMirrored.Rounded.VolumeUp, Estilo.CONTORNO, "Subir el volumen")
        }
        if (hayAudios) {
            // pistas does nothing when the TV lists fewer than two tracks.
            Boton("", { pistas(app, tele, "Idioma", tele.audiosTele()) },
                Icons.Rounded.RecordVoiceOver, Estilo.CONTORNO, "Idioma")
        }
        if (haySubs) {
            Boton("", { pistas(app, tele, "Subtítulos", tele.subsTele()) },
                Icons.Rounded.Subtitles, Estilo.CONTORNO, "Subtítulos")
        }
    }

    Dialogo(titulo = "En la tele: $nombre", ancho = 560f) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (hueco) 10.dp else 14.dp),
        ) {
            Texto(titulo, 15f, Piel.TEXTO)
            val paso = MandoTele.paso
            // Mientras corre el trámite no hay nada que mandar aún: la espera, explicada, y nada más.
            if (paso != null && dur.value <= 0L) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 58.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Piel.AMARILLO, strokeWidth = 2.dp)
                    Box(Modifier.llegada(paso, duracion = 220)) {
                        Texto(paso, 13f, Piel.AMARILLO)
                    }
                }
            } else if (sinPos) {
                // Sin posición real no se pinta barra.
                Texto(if (tele.enDirecto()) "EN DIRECTO" else "Esta tele no dice por dónde va el vídeo.", 12f, Piel.TENUE)
            } else {
                // Example: pos 30_000 with dur 120_000 gives 0.25; the value is clamped so the bar
                // never overflows.
                val frac = if (dur.value > 0L) (pos.value.toFloat() / dur.value).coerceIn(0f, 1f) else 0f
                Enfocable(
                    "Barra de tiempo",
                    Modifier.fillMaxWidth(),
                    8.dp,
                    alTecla = { dir ->
                        when (dir) {
                            // Left and right move ten seconds and consume the key; other
                            // directions return false so navigation handles them.
                            Dir.IZQUIERDA -> {
                                ir(noPisarHasta, pos, dur, tele, app, pos.value - 10000)
                                true
                            }
                            Dir.DERECHA -> {
                                ir(noPisarHasta, pos, dur, tele, app, pos.value + 10000)
                                true
                            }
                            else -> false
                        }
                    },
                ) { enfocado ->
                    BoxWithConstraints(
                        Modifier.fillMaxWidth().height(32.dp)
                            .pointerInput(dur.value) {
                                detectTapGestures { toque ->
                                    if (dur.value > 0L) {
                                        ir(noPisarHasta, pos, dur, tele, app, (toque.x / size.width * dur.value).toLong())
                                    }
                                }
                            }
                            .pointerInput(dur.value) {
                                // Dragging moves only the local position; the seek goes to the TV
                                // once, when the drag ends. A cancelled drag sends nothing.
                                detectHorizontalDragGestures(
                                    onDragStart = { arrastrando = true },
                                    onDragEnd = {
                                        arrastrando = false
                                        ir(noPisarHasta, pos, dur, tele, app, pos.value)
                                    },
                                    onDragCancel = { arrastrando = false },
                                ) { cambio, _ ->
                                    if (dur.value > 0L) {
                                        pos.value = (cambio.position.x / size.width * dur.value).toLong()
                                            .coerceIn(0L, dur.value)
                                    }
                                }
                            },
                    ) {
                        // The track is inset 10 dp on each side, so the knob's centre is placed at
                        // 10 dp plus ancho times frac, minus half its size.
                        val ancho = maxWidth - 20.dp
                        // At rest the track and knob are smaller; they grow while focused or
                        // dragged.
                        val quieta = !enfocado && !arrastrando
                        Box(
                            Modifier.padding(horizontal = 10.dp).fillMaxWidth().height(if (quieta) 6.dp else 8.dp)
                                .align(Alignment.CenterStart)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Piel.BORDE)
                        ) {
                            Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(Piel.ROSA))
                        }
                        val bola = if (quieta) 16.dp else 20.dp
                        Box(
                            Modifier.align(Alignment.CenterStart)
                                .offset(x = ancho * frac + 10.dp - bola / 2)
                                .size(bola)
                                .clip(CircleShape)
                                .background(if (quieta) Piel.ROSA else Piel.TEXTO)
                        )
                    }
                }
                Row(Modifier.fillMaxWidth()) {
                    // The elapsed time turns pink while dragging.
                    Texto(reloj(pos.value), 13f, if (arrastrando) Piel.ROSA else Piel.TENUE)
                    Spacer(Modifier.weight(1f))
                    Texto(if (dur.value > 0L) reloj(dur.value) else "", 13f, Piel.TENUE)
                }
            }
            NavFila(clave = "mando", separacion = 10.dp) {
                if (!sinPos) {
                    Boton("", { ir(noPisarHasta, pos, dur, tele, app, pos.value - 10000) },
                        Icons.Rounded.Replay10, Estilo.CONTORNO, "Retroceder")
                }
                // El texto cambia con el estado; la etiqueta no.
                Boton(if (pausado) "Seguir" else "Pausa", {
                    // Flipped before the TV answers. pausarOSeguirTele receives the state holder,
                    // not the new value.
                    pausado = !pausado
                    hacer(app) { pausarOSeguirTele(tele, pausadoEstado) }
                }, if (pausado) Icons.Rounded.PlayArrow else Icons.Rounded.Pause, Estilo.BLANCO, "Pausa")
                if (!sinPos) {
                    Boton("", { ir(noPisarHasta, pos, dur, tele, app, pos.value + 10000) },
                        Icons.Rounded.Forward10, Estilo.CONTORNO, "Avanzar")
                }
                // Going back to live also clears the local paused flag.
                if (tele.enDirecto()) {
                    Boton("Volver al directo", {
                        pausado = false
                        hacer(app) { tele.alDirecto() }
                    }, Icons.Rounded.LiveTv, Estilo.CONTORNO)
                }
                if (hueco) extras()
            }
            // The second row appears only on taller screens and only if there is at least one
            // extra to show.
            if (!hueco && (vol != null || hayAudios || haySubs)) {
                NavFila(clave = "mando 2", separacion = 10.dp) {
                    extras()
                }
            }
            NavFila(clave = "mando 3", separacion = 10.dp) {
                Boton("Dejar de enviar", {
                    // Called without app, so only abierto and paso are cleared, which stops the
                    // loops. The top layer, this dialog, is then removed directly.
                    MandoTele.cerrar()
                    hacer(app) { tele.parar() }
                    app.cerrarEncima()
                    app.avisar("Dejado de enviar.")
                }, Icons.Rounded.Close, Estilo.CONTORNO)
                Boton("Cerrar", {
                    // Only the overlay closes. abierto stays set, so the watcher keeps running and
                    // volver can bring the remote back.
                    app.cerrarEncima()
                    app.avisar("Sigue en $nombre: con «Reproducir» vuelves al mando.")
                }, null, Estilo.TENUE)
            }
            if (conHueco) {
                // Modo ligero: se ofrece si ya hubo tirones o el enlace es pesado.
                Column(
                    Modifier.fillMaxWidth().heightIn(min = 76.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Offered only while puedeLig holds and either stutters have been seen or the
                    // link is heavier than 30 Mbps.
                    if (puedeLig && (parones > 0 || pesado)) {
                        val aviso = if (parones > 0)
                            "Va a tirones: puedes enviarlo convertido (en este móvil, a menos calidad)."
                        else
                            "Enlace muy pesado: si va a tirones, envíalo convertido (en este móvil, a menos calidad)."
                        Texto(aviso, 12f, Piel.AMARILLO)
                        NavFila(clave = "mando ligero", separacion = 10.dp) {
                            Boton("Convertido", {
                                EnTeleLigero.preguntar(app, false, {
                                    // The offer hides before sending so it cannot be pressed
                                    // twice. It comes back only if the conversion reports failure.
                                    puedeLig = false
                                    // Runs on Main; intentarLigeroTele gets the state holder so it
                                    // can bring the offer back.
                                    app.nav.alcance.launch(Dispatchers.Main) {
                                        intentarLigeroTele(tele, app, puedeLigEstado)
                                    }
                                })
                            }, Icons.Rounded.Speed, Estilo.CONTORNO, "Convertido")
                        }
                    }
                }
            }
            // Keyed on forma, so the line animates in when the sending mode changes.
            Box(Modifier.llegada(MandoTele.forma, duracion = 220)) {
                when (MandoTele.forma) {
                    null -> {}
                    ReglasEnvio.Forma.DIRECTO ->
                        Texto("La tele baja el vídeo ella misma: este móvil solo hace de mando.", 12f, Piel.TENUE)
                    ReglasEnvio.Forma.RETRANSMITIDO ->
                        Texto("Este móvil le sirve el vídeo: déjalo encendido y en la wifi.", 12f, Piel.TENUE)
                }
            }
        }
    }
}

/** Las teclas y las elecciones: hilo de fondo, que aquí se habla por la wifi; un fallo se ignora. */
private fun hacer(app: App, orden: suspend () -> Unit) {
    // Fire-and-forget: the caller gets nothing back, and a thrown exception is swallowed, so any
    // state already set on screen stays as it was.
    app.nav.alcance.launch(Dispatchers.IO) {
        try {
            orden()
        } catch (e: Exception) {
        }
    }
}

/** Se mueve, y de paso el sondeo deja quieto el sitio pedido durante dos segundos y medio. */
private fun ir(noPisarHasta: LongArray, pos: MutableState<Long>, dur: MutableState<Long>, tele: ControlTele, app: App, ms: Long) {
    // sin duración solo se evita bajar de cero
    val d = dur.value
    // Example with d 120_000: -5_000 becomes 0 and 125_000 becomes 120_000. Without a duration,
    // 200_000 is kept.
    val donde = if (d > 0) ms.coerceIn(0, d) else ms.coerceAtLeast(0)
    pos.value = donde
    // This deadline, 2.5 s from now, is the window read through the shared array by syncMandoTele.
    noPisarHasta[0] = System.currentTimeMillis() + 2_500
    hacer(app) { tele.ir(donde) }
}

/**
 * Same format as MandoTele.reloj, used by the dialog: 59_999 ms truncates to 59 s, shown as 00:59.
 */
private fun reloj(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600; val m = (s / 60) % 60; val sg = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sg) else "%02d:%02d".format(m, sg)
}

/** Los carriles de la tele (idioma, subtítulos): lista y, al marcar otro, se pide a la tele. */
private fun pistas(app: App, tele: ControlTele, titulo: String, lineas: List<PistaTele>) {
    if (lineas.size < 2) return // uno solo no es elegir, es una etiqueta
    // The list opens with the first track marked puesta as its selection.
    app.lista(titulo, lineas.map { it.texto }, lineas.indexOfFirst { it.puesta }) { indice ->
        val l = lineas.getOrNull(indice) ?: return@lista
        if (l.puesta) return@lista // ya lo tenía: no se pide nada
        // Runs on Main inside the app scope, so closing the list does not cancel the request.
        app.nav.alcance.launch(Dispatchers.Main) {
            // If the TV refuses the change, the user is told why.
            ponerPistaTele(tele, l, app)
        }
    }
}
