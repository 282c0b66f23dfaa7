/*
 * Copies the TV's state into Compose states. Each read sits in its own try, so an exception leaves
 * only that one value unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

/** Lee el estado de la tele; cada lectura que falle se salta sin tocar su valor. */
internal suspend fun syncMandoTele(
    tele: ControlTele,
    conHueco: Boolean,
    noPisarHasta: LongArray,
    arrastrando: MutableState<Boolean>,
    pos: MutableState<Long>,
    dur: MutableState<Long>,
    pausado: MutableState<Boolean>,
    vol: MutableState<Double?>,
    hayAudios: MutableState<Boolean>,
    haySubs: MutableState<Boolean>,
    sinPos: MutableState<Boolean>,
    puedeLig: MutableState<Boolean>,
    parones: MutableState<Int>,
) {
    try {
        tele.estado()?.let { (p, d) ->
            if (!arrastrando.value && System.currentTimeMillis() >= noPisarHasta[0]) pos.value = p
            dur.value = d
        }
    } catch (_: Exception) {
    }
    try { pausado.value = tele.pausado() } catch (_: Exception) {}
    try { vol.value = tele.volumen() } catch (_: Exception) {}
    // More than one track is needed before there is anything to choose between.
    try { hayAudios.value = tele.audiosTele().size > 1 } catch (_: Exception) {}
    try { haySubs.value = tele.subsTele().size > 1 } catch (_: Exception) {}
    try { sinPos.value = tele.sinPosicion() } catch (_: Exception) {}
    // The last two reads run only when conHueco is true. Otherwise puedeLig and parones keep their
    // previous values.
    if (conHueco) {
        try { puedeLig.value = tele.puedeLigero() } catch (_: Exception) {}
        try { parones.value = tele.parones() } catch (_: Exception) {}
    }
}
