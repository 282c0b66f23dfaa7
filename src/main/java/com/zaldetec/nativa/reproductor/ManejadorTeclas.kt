/*
 * Turns each Android key event into a player action and reports whether it was consumed. Every key
 * acts on key-down except Back/Escape, which act on release. The constructor brings in the shared
 * state: a one-element BooleanArray flag that swallows one Confirm release, the touch flag that
 * ManejadorToques sets, and Compose states for controls, notices, panels and seeking. Letter
 * shortcuts and arrows go to the screen functions such as pausa, pedirSalto, tocar and
 * verControles. While controls are visible, arrows are left to focus navigation unless the seek
 * bar has focus.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import android.view.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicLong
import androidx.compose.runtime.MutableIntState

/**
 * Manejo de teclas del reproductor: Back/Escape unificado y el tragado del Confirmar
 * pendiente (`tragarOk`).
 *
 * Atajos de teclado y del mando del reproductor. Solo atiende la pulsación
 * (ACTION_DOWN) y devuelve true cuando consume la tecla.
 *
 * Recibe todo el estado que lee y modifica, y delega las acciones (tocar,
 * pausa, salto...) en las funciones de la pantalla.
 */
internal class ManejadorTeclas(
    private val toque: Toque,
    private val tragarOk: BooleanArray,
    private val ultimoAtras: LongArray,
    private val op: Opciones,
    private val rep: Reproductor,
    private val lista: MutableState<Int?>,
    private val volverA: MutableState<Int?>,
    private val detalles: MutableState<Boolean>,
    private val tecnica: MutableState<Boolean>,
    private val aviso: MutableState<Aviso?>,
    private val cuentaAtras: MutableState<Boolean>,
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
    private val pos: State<Long>,
    private val focoAviso: FocusRequester,
    private val tocado: MutableState<Boolean>,
    private val seguidas: MutableIntState,
    private val ultimaRepeticion: MutableState<Long?>,
    private val seguidasDesde: MutableState<Long?>,
    private val objetivo: MutableState<Long?>,
    private val saltoJob: MutableState<Job?>,
    private val mudo: MutableState<Boolean>,
    private val abriendoSiguiente: AtomicLong,
    private val alSiguiente: (Prefs?) -> Unit,
    private val avisoJob: MutableState<Job?>,
    private val focoVuelta: MutableState<String?>,
    private val barraConFoco: MutableState<Boolean>,
    private val focoEnCartel: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    // The checks run in a fixed order: touch flag, pending Confirm release, Back/Escape, then
    // key-down dispatch. If the Back test came after the key-down filter, its release would never
    // be seen.
    override fun invoke(event: KeyEvent): Boolean {
        val ne = event
        val key = Key(ne.keyCode)
        // Any key except Back clears the flag that onPress in ManejadorToques sets, on key-down
        // and on release alike; Back leaves it unchanged.
        if (key != Key.Back) toque.si = false
        // These three key codes count as Confirm both for swallowing a release and for keeping the
        // pending flag alive.
        val confirmar = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
        // Un Confirmar pendiente se traga una vez al soltarse.
        if (tragarOk[0] && confirmar && ne.action == KeyEvent.ACTION_UP) { tragarOk[0] = false; return true }
        // Any non-Confirm key going down cancels a pending swallow, so a later Confirm release
        // passes through; a Confirm key-down leaves the flag set.
        if (ne.action == KeyEvent.ACTION_DOWN && !confirmar) tragarOk[0] = false
        // Back/Escape: se actúa al soltar (UP) y el evento se consume siempre.
        if (key == Key.Back || key == Key.Escape) {
            // Key-downs and repeats of Back/Escape are consumed without any action, so atrasUnaVez
            // runs only on the release.
            if (ne.action == KeyEvent.ACTION_UP) {
                atrasUnaVez(ultimoAtras, op, rep, lista, volverA, detalles, tecnica, aviso, cuentaAtras,
                    siguienteCancelado, focoPlay, focoRaiz, controles, alcance, limpia, ocultarJob, alSalir, s, dur, pos)
            }
            return true
        }
        // From here only key-down events are handled, including auto-repeats, which Android also
        // sends as ACTION_DOWN. Any other action returns false and goes on to the focused view.
        if (ne.action != android.view.KeyEvent.ACTION_DOWN) return false
        when (Key(ne.keyCode)) {
            // Spacebar toggles playback without the encimaAbierto gate that the letter shortcuts
            // have.
            Key.Spacebar -> {
                pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso); return true
            }
            Key.K -> {                      // pausar/reanudar
                // When encimaAbierto() is true the key returns false and is not consumed here;
                // every branch below repeats this gate.
                if (lista.encimaAbierto()) return false
                pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso); return true
            }
            Key.J -> {                      // retrocede
                if (lista.encimaAbierto()) return false
                // Holding the key sends repeated key-downs, and each one calls pedirSalto with the
                // same seguidas counters and timestamps that the touch handler uses.
                pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso,
                    lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, -1); return true
            }
            Key.L -> {                      // avanza
                if (lista.encimaAbierto()) return false
                pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso,
                    lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, +1); return true
            }
            Key.M -> {                      // silenciar/activar audio
                if (lista.encimaAbierto()) return false
                tocar(tocado, controles, alcance, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso)
                // The new mudo value drives the volume: going from false to true sets 0f, and
                // going from true to false sets 1f.
                mudo.value = !mudo.value
                rep.jugador.volume = if (mudo.value) 0f else 1f
                return true
            }
            Key.N -> {                      // siguiente capítulo
                if (lista.encimaAbierto()) return false
                // sig is only tested for null; irAlSiguiente gets the whole session, with true as
                // its last argument.
                val sig = s.siguiente
                if (sig != null) irAlSiguiente(s, abriendoSiguiente, alcance, cuentaAtras, aviso, alSiguiente, op, dur, pos, avisoJob, true)
                else avisoTexto(alcance, aviso, avisoJob, "No hay más capítulos.")
                return true
            }
            Key.T -> {                      // muestra/oculta el panel técnico
                if (lista.encimaAbierto()) return false
                tocar(tocado, controles, alcance, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso)
                tecnica.value = !tecnica.value; return true
            }
            Key.I -> {                      // muestra/oculta los detalles (si hay)
                if (lista.encimaAbierto()) return false
                if (s.detalles != null) { tocar(tocado, controles, alcance, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso); focoVuelta.value = null; detalles.value = !detalles.value }
                return true
            }
            Key.V -> {                      // panel de enlaces (si hay)
                if (lista.encimaAbierto()) return false
                // enlaces is a stored action that runs after tocar. Like C, V is consumed whether
                // or not the session provides it.
                s.enlaces?.let {
                    tocar(tocado, controles, alcance, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso)
                    it()
                }
                return true
            }
            Key.C -> {                      // lista de capítulos (si hay)
                if (lista.encimaAbierto()) return false
                s.capitulos?.let {
                    tocar(tocado, controles, alcance, ocultarJob, rep, focoRaiz, focoAviso, lista, aviso)
                    it()
                }
                return true
            }
            else -> {
                if (lista.encimaAbierto()) return false
                // With controls shown, every other key-down restarts the hide timer first. Keys
                // are consumed only in the three seek-bar cases; otherwise returning false lets
                // focus move between controls.
                if (controles.value) {
                    // Controles visibles: se reinicia el temporizador de ocultado
                    // y solo se consumen las teclas cuando la barra tiene el foco.
                    programarOcultar(alcance, ocultarJob, rep, focoRaiz, focoAviso, controles, lista, aviso)
                    // Flecha izq/der con la barra enfocada = salto.
                    if (barraConFoco.value && ne.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                        pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso,
                            lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, +1); return true
                    }
                    if (barraConFoco.value && ne.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                        pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso,
                            lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, -1); return true
                    }
                    // Enter/OK con la barra enfocada = play/pausa.
                    if (barraConFoco.value && (ne.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                            ne.keyCode == android.view.KeyEvent.KEYCODE_ENTER)) { pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso); return true }
                    return false
                }
                // Con el foco en el cartel «siguiente», izq/der quedan para
                // navegar dentro del cartel.
                if (focoEnCartel.value) {
                    // A null notice gives a null class, so the check fails and the arrows fall
                    // through to the seek mapping below.
                    val clase = aviso.value?.clase
                    if (clase == "siguiente" &&
                        (ne.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ||
                            ne.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT)) return false
                }
                // Controls are hidden here, so arrows seek directly instead of moving focus.
                when (Key(ne.keyCode)) {
                    // Controles ocultos: flechas laterales = salto.
                    Key.DirectionRight -> {
                        pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso,
                            lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, +1)
                        return true
                    }
                    Key.DirectionLeft -> {
                        pedirSalto(op, alcance, seguidas, ultimaRepeticion, tocado, controles, ocultarJob, rep, focoRaiz, focoAviso,
                            lista, aviso, seguidasDesde, objetivo, pos, dur, saltoJob, -1)
                        return true
                    }
                    // Centro/OK/Enter = play/pausa; se muestran los controles con el foco en el play,
                    // así el OK siguiente reanuda (o pausa) desde él.
                    Key.NumPadEnter,
                    Key.DirectionCenter, Key.Enter -> {
                        // The flag is set before pausa and verControles so the swallow check at
                        // the top consumes this press's release. That keeps the release from
                        // reaching the control behind focoPlay.
                        tragarOk[0] = true                  // marca el OK como ya atendido
                        pausa(rep, tocado, controles, alcance, ocultarJob, focoRaiz, focoAviso, lista, aviso)
                        verControles(focoAviso, focoPlay, controles, alcance, ocultarJob, rep, focoRaiz, lista, aviso)
                        return true
                    }
                    // Abajo = mostrar los controles.
                    Key.DirectionDown -> {
                        // The avisoConBoton result is passed to verControles as an extra argument,
                        // while Up below branches on it instead.
                        verControles(focoAviso, focoPlay, controles, alcance, ocultarJob, rep, focoRaiz,
                            lista, aviso, avisoConBoton(aviso)); return true
                    }
                    Key.DirectionUp -> {
                        if (avisoConBoton(aviso)) {
                            // Si el aviso tiene botón, el foco va a él.
                            enfocar(alcance, focoAviso)
                        } else {
                            verControles(focoAviso, focoPlay, controles, alcance, ocultarJob, rep, focoRaiz, lista, aviso)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        }
    }
}
