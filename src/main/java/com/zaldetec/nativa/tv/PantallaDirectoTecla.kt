package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.Job

/** Teclado del control remoto (TV). */
internal class PantallaDirectoTecla(
    private val rep: Reproductor,
    private val atrasEn: LongArray,
    private val app: App,
    private val lista: androidx.compose.runtime.MutableState<Boolean>,
    private val info: androidx.compose.runtime.MutableState<Boolean>,
    private val ocultar: androidx.compose.runtime.MutableState<Job?>,
    private val foco: FocusRequester,
    private val mudo: androidx.compose.runtime.MutableState<Boolean>,
    private val alcance: kotlinx.coroutines.CoroutineScope,
    private val cifras: androidx.compose.runtime.MutableState<String>,
    private val cifrasJob: androidx.compose.runtime.MutableState<Job?>,
    private val d: DirectoAbierto,
    private val aviso: androidx.compose.runtime.MutableState<String?>,
    private val avisoJob: androidx.compose.runtime.MutableState<Job?>,
    private val focoBoton: FocusRequester,
    private val objetivo: androidx.compose.runtime.MutableState<Double?>,
    private val objetivoJob: androidx.compose.runtime.MutableState<Job?>,
    private val barraHasta: MutableLongState,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true when the key is consumed. Branch order matters: the open-list test comes before
     * Back/Escape, and left/right go to time-shift before channel-back or info.
     */
    override fun invoke(it: KeyEvent): Boolean {
            val ev = it.nativeKeyEvent as android.view.KeyEvent
            val code = ev.keyCode
            val pulsa = ev.action == android.view.KeyEvent.ACTION_DOWN
            return when {
                // Con la lista abierta, las teclas no se consumen aquí (Atrás la cierra).
                listaActual(lista) != null -> false
                // Only the first KeyDown acts, but KeyUp and repeats are still consumed.
                Key(ev.keyCode) == Key.Back || Key(ev.keyCode) == Key.Escape -> {
                    if (pulsa && ev.repeatCount == 0) atrasDelDirecto(atrasEn, app, lista, info, ocultar, foco)
                    true
                }
                Key(ev.keyCode) == Key.M -> {
                    if (pulsa && ev.repeatCount == 0) alternarMudo(rep, mudo)
                    true
                }
                // Número en el control: acumular cifras del canal.
                code in 7..16 -> {
                    // Android key codes 7..16 are digits 0..9, so code - 7 gives the digit; e.g.
                    // code 12 gives 5.
                    if (pulsa) cifra(alcance, cifras, cifrasJob, d, app, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, code - 7)
                    true
                }
                code in 144..153 -> { // teclado numérico del control
                    // Numpad codes 144..153 map the same way: code 150 - 144 gives 6.
                    if (pulsa) cifra(alcance, cifras, cifrasJob, d, app, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, code - 144)
                    true
                }
                // Arriba/abajo: zapping.
                Key(ev.keyCode) == Key.DirectionUp -> { if (pulsa) zapping(d, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, -1); true }
                Key(ev.keyCode) == Key.DirectionDown -> { if (pulsa) zapping(d, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, +1); true }
                // Tiempo diferido en el control: ◀ −30 s / ▶ +30 s.
                !infoVisible(info) && rep.error == null &&
                    enDiferido(d, rep) &&
                    (Key(ev.keyCode) == Key.DirectionLeft || Key(ev.keyCode) == Key.DirectionRight) -> {
                    // Every KeyDown, repeats included, moves 30 s and pushes the bar deadline to
                    // 3000 ms past now.
                    if (pulsa) {
                        val delta = if (Key(ev.keyCode) == Key.DirectionLeft) -30 else 30
                        mover(d, alcance, rep, objetivo, objetivoJob, aviso, avisoJob, delta)
                        // Resalta la barra de diferido para ver a qué momento saltas.
                        barraHasta.longValue = System.currentTimeMillis() + 3000
                    }
                    true
                }
                // ◀ (panel cerrado) = volver al canal anterior; repeatCount filtra el
                // disparo por mantener.
                !infoVisible(info) && Key(ev.keyCode) == Key.DirectionLeft -> {
                    // Only the press is consumed here; KeyUp also returns true so nothing else
                    // reacts to it.
                    if (pulsa && ev.repeatCount == 0) volverAlAnterior(d, app, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton)
                    true
                }
                // OK (panel cerrado) = mostrar la barra de información.
                !infoVisible(info) &&
                    (Key(ev.keyCode) == Key.DirectionCenter ||
                    Key(ev.keyCode) == Key.Enter ||
                    Key(ev.keyCode) == Key.NumPadEnter ||
                    Key(ev.keyCode) == Key.DirectionRight) -> {
                    // Al soltar, no al pulsar.
                    if (ev.action == android.view.KeyEvent.ACTION_UP) {
                        verInfo(alcance, info, ocultar, lista, foco, focoBoton, true)
                    }
                    // The KeyDown is consumed too, so the press does not reach other handlers
                    // before the release opens the bar.
                    true
                }
                // Con la barra visible, cada pulsación reinicia el temporizador de ocultar.
                infoVisible(info) && pulsa -> { programarOcultar(alcance, ocultar, lista, info, foco, 8); false }
                else -> false
            }
    }
}
