package com.zaldetec.nativa.ui

import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer handler for the bounce effect: tracks pointer events for the given Rebote.
internal suspend fun reboteHandler(scope: PointerInputScope, r: Rebote) {
    // Suspends until reboteLoop returns; pointer events are read only inside this scope.
    scope.awaitPointerEventScope { reboteLoop(r) }
}
