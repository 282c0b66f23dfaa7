/*
 * Suspends for 60 ms, then asks the requester for focus and discards any exception it throws.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun enfocarTrasRetardo(focoAviso: FocusRequester) {
    // Because this wait sits outside the try, cancellation during it still propagates.
    delay(60)
    try {
        focoAviso.requestFocus()
    } catch (_: Throwable) { }
}
