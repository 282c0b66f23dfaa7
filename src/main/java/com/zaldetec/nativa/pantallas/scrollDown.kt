/*
 * Animates the scroll position one step of paso pixels down.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState

suspend fun scrollDown(state: ScrollState, paso: Int) {
    state.animateScrollTo(state.value + paso)
}
