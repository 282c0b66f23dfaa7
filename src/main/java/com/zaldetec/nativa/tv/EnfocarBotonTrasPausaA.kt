package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

/**
 * Tras 80 ms, enfoca el botón `focoBoton` si la barra de información no está visible.
 */
internal suspend fun enfocarBotonTrasPausaA(focoBoton: FocusRequester, info: MutableState<Boolean>) {
    // Visibility is checked after the pause, so a bar shown meanwhile keeps focus; requestFocus
    // failures are swallowed.
    delay(80)
    try { if (!infoVisible(info)) focoBoton.requestFocus() } catch (_: Throwable) { /* foco no disponible */ }
}
