package com.zaldetec.nativa.nav

import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.launch

/** Al pulsar: si el elemento tiene acción, avisa la bajada del dedo tras un breve retardo; al soltar, anula ese aviso si no llegó y avisa la subida. */
internal suspend fun PressGestureScope.tocarGestos(nav: Navegador, el: ElementoUi) {
    // Only elements with an action get the delayed finger-down, but dedoSube runs after every
    // release or cancel.
    val latido = if (el.alPulsar != null || el.alMenu != null) nav.alcance.launch { retrasoBaja(nav, el) } else null
    tryAwaitRelease(); latido?.cancel(); nav.dedoSube()
}
