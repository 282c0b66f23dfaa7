package com.zaldetec.nativa.ui

import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer handler for the bounce effect: tracks pointer events for the given Rebote.
suspend fun reboteHandler(scope: PointerInputScope, r: Rebote) {
    // Suspends until reboteEvents returns; pointer events are read only inside this scope.
    scope.awaitPointerEventScope { reboteEvents(r) }
}
