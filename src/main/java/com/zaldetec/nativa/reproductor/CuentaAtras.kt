/*
 * Counts down to the automatic jump to the next video and performs that jump unless the countdown
 * is cancelled. The caller owns the state holders and this code reads them in place, so a cancel
 * made elsewhere is seen within one tick.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun cuentaAtras(rep: Reproductor, cuentaAtrasDelegate: MutableState<Boolean>, quedanDelegate: MutableIntState, tocadoDelegate: MutableState<Boolean>, s: SesionVideo, abriendoSiguiente: AtomicLong, alcance: CoroutineScope, avisoDelegate: MutableState<Aviso?>, alSiguiente: (Prefs?) -> Unit, op: Opciones, durDelegate: State<Long>, posDelegate: State<Long>, avisoJobDelegate: MutableState<Job?>) {
    while (cuentaAtrasDelegate.value && quedanDelegate.intValue > 0) {
        delay(1000)
        // Only seconds spent playing count. Starting at 5 with a 3-second pause, the jump comes
        // after about 8 seconds.
        if (rep.reproduciendo) quedanDelegate.intValue -= 1
    }
    // The loop ends when the count reaches zero or the flag is cleared, and only a flag that is
    // still set leads to the jump.
    if (cuentaAtrasDelegate.value) {
        // Cuenta los saltos seguidos sin que el usuario haya tocado nada.
        Seguidos.sinTocar = if (tocadoDelegate.value) 1 else Seguidos.sinTocar + 1
        irAlSiguiente(s, abriendoSiguiente, alcance, cuentaAtrasDelegate, avisoDelegate, alSiguiente, op, durDelegate, posDelegate, avisoJobDelegate)
    }
}
