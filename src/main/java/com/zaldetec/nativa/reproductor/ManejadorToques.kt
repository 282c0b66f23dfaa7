/*
 * Handles taps on the player surface with detectTapGestures and splits the area into zones by its
 * pixel size. A single tap shows the controls when they are hidden. When they are visible, a tap
 * in the central zone pauses and any other tap hides them. A double tap seeks from the side thirds
 * or pauses in the middle. Every press sets toque.si, which ManejadorTeclas clears on any non-Back
 * key, and no tap acts while lista.encimaAbierto() is true.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Manejo de toques del reproductor: mostrar/ocultar controles, pausa en el centro y
 * salto por doble toque en los bordes.
 */
internal class ManejadorToques(
    private val lista: MutableState<Int?>,
    private val op: Opciones,
    private val alcance: CoroutineScope,
    private val seguidas: MutableIntState,
    private val ultimaRepeticion: MutableState<Long?>,
    private val tocado: MutableState<Boolean>,
    private val controles: MutableState<Boolean>,
    private val ocultarJob: MutableState<Job?>,
    private val rep: Reproductor,
    private val focoRaiz: FocusRequester,
    private val focoAviso: FocusRequester,
    private val aviso: MutableState<Aviso?>,
    private val seguidasDesde: MutableState<Long?>,
    private val objetivo: MutableState<Long?>,
    private val pos: State<Long>,
    private val dur: State<Long>,
    private val saltoJob: MutableState<Job?>,
    private val toque: Toque,
    private val focoPlay: FocusRequester
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tap: muestra/oculta controles o pausa en el centro; doble toque: salta en los
        // bordes o pausa en el centro.
        detectTapGestures(
            // Con controles visibles, el centro pausa y fuera de él se ocultan; sin controles, se muestran.
            onTap = { p ->
                if (!lista.encimaAbierto()) {
                    val w = size.width
                    val h = size.height
                    // The central zone is the middle third of the width and the middle half of the
                    // height, bounds included. For a 1200×800 area, that means x in 400..800 and y
                    // in 200..600.
                    val enZonaCentro = p.x in w / 3f..(2f * w / 3f) &&
                        p.y in h / 4f..(3f * h / 4f)
                    // Because onDoubleTap is supplied, detectTapGestures delivers onTap only after
                    // the double-tap timeout passes without a second tap.
                    if (controles.value && enZonaCentro) {
                        pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso)
                    } else if (controles.value) {
                        ocultarControles(ocultarJob, controles, aviso, focoRaiz)
                    } else {
                        verControles(focoAviso, focoPlay, controles, alcance, ocultarJob, rep, focoRaiz, lista, aviso)
                    }
                }
            },
            onDoubleTap = { p ->
                if (!lista.encimaAbierto()) {
                    val w = size.width
                    when {
                        // Double taps test only x, with strict bounds and y ignored. In a
                        // 1200-wide area, x below 400 seeks back, x above 800 seeks forward, and
                        // exactly 400 or 800 pauses.
                        p.x < w / 3f ->
                            pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles,
                                ocultarJob, rep, focoRaiz, focoAviso, lista, aviso, seguidasDesde,
                                objetivo, pos, dur, saltoJob, -1)
                        p.x > 2f * w / 3f ->
                            pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles,
                                ocultarJob, rep, focoRaiz, focoAviso, lista, aviso, seguidasDesde,
                                objetivo, pos, dur, saltoJob, +1)
                        else -> {
                            // Doble toque centrado: pausa/reanuda.
                            pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso)
                        }
                    }
                }
            },
            // Marca el toque táctil.
            onPress = { toque.si = true },
        )
    }
}
