package com.zaldetec.addon.tutelegram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Sube el contador cada dos segundos, sin fin.
 */
internal suspend fun AddonTuTelegram.ajustesContador(tic: MutableState<Int>) {
    while (true) {
        // Never returns; it stops only when the calling coroutine is cancelled.
        delay(2000)
        tic.value = tic.value + 1
    }
}
