package com.zaldetec.nativa.tv

import kotlin.coroutines.cancellation.CancellationException

/**
 * Canales de deporte; lista vacía si la carga falla.
 */
suspend fun canalesDeDeporte() = try {
    Canales.canalesDeDeporte()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // Callers cannot tell a failed load from a load with no channels.
    emptyList()
}
