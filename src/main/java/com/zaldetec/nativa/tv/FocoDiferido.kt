package com.zaldetec.nativa.tv

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Pide el foco tras 80 ms; si la petición falla, se ignora. */
class FocoDiferido(private val foco: FocusRequester) : suspend (CoroutineScope) -> Unit {
    /**
     * Cancelling the coroutine during the 80 ms delay skips the focus request entirely.
     */
    override suspend operator fun invoke(p1: CoroutineScope) { delay(80L)
                    try {
                        foco.requestFocus()
                    } catch (_: Throwable) {
                    }
     }
}
