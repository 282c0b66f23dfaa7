package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

/**
 * Extraído de [Mando]: llama a [ControlTele.pausar] o [ControlTele.seguir] según
 * [pausado]. Suspend porque [ControlTele] lo es.
 */
internal suspend fun pausarOSeguirTele(
    tele: ControlTele,
    pausado: MutableState<Boolean>,
) {
    // Read once and never written here; the caller owns pausado.
    val p = pausado.value
    if (p) tele.pausar() else tele.seguir()
}
