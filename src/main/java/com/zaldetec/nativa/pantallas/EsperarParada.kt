package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspende hasta que la lista deja de desplazarse. */
suspend fun esperarParada(desliza: ScrollState) {
    // snapshotFlow emits the current value first, so this returns at once when no scroll is
    // running.
    snapshotFlow { desliza.isScrollInProgress }.first { enCurso -> !enCurso }
}
