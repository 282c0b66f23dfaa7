package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Manejo de teclas del reproductor: Back/Escape unificado y el tragado del Confirmar
 * pendiente (`tragarOk`).
 */
internal class ManejadorTeclas(
    private val toque: Toque,
    private val tragarOk: BooleanArray,
    private val ultimoAtras: LongArray,
    private val op: Opciones,
    private val rep: Reproductor,
    private val lista: MutableState<Int?>,
    private val volverA: MutableState<Int?>,
    private val detalles: MutableState<DetallesReproduccion?>,
    private val tecnica: MutableState<InfoTecnica?>,
    private val aviso: MutableState<String?>,
    private val cuentaAtras: MutableState<Int>,
    private val siguienteCancelado: MutableState<Boolean>,
    private val focoPlay: FocusRequester,
    private val focoRaiz: FocusRequester,
    private val controles: MutableState<Boolean>,
    private val alcance: CoroutineScope,
    private val limpia: MutableState<Boolean>,
    private val ocultarJob: MutableState<Job?>,
    private val alSalir: () -> Unit,
    private val s: SesionVideo,
    private val dur: State<Long>,
    private val pos: State<Long>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val ne = event.nativeKeyEvent
        val key = Key(ne.keyCode)
        // Every key but Back clears the touch mark, so a Back arriving after a tap still sees it
        // set.
        if (key != Key.Back) toque.si = false
        // Centre, Enter and keypad Enter all count as Confirm for the swallow below.
        val confirmar = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
        // Un Confirmar pendiente se traga una vez al soltarse.
        if (tragarOk[0] && confirmar && event.type == KeyEventType.KeyUp) { tragarOk[0] = false; return true }
        // A non-Confirm key press cancels the pending swallow, so only a Confirm release with no
        // other key pressed in between is eaten.
        if (event.type == KeyEventType.KeyDown && !confirmar) tragarOk[0] = false
        // Back/Escape: se actúa al soltar (UP) y el evento se consume siempre.
        if (key == Key.Back || key == Key.Escape) {
            // Acting only on KeyUp means a held key's repeated KeyDowns trigger one action per
            // release.
            if (event.type == KeyEventType.KeyUp) {
                atrasUnaVez(ultimoAtras, op, rep, lista, volverA, detalles, tecnica, aviso, cuentaAtras,
                    siguienteCancelado, focoPlay, focoRaiz, controles, alcance, limpia, ocultarJob, alSalir, s, dur, pos)
            }
            return true
        }
        return false // el resto de teclas no se consume
    }
}
