package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun cargarPrueba(u: String) {
    // Cancellation from alDia is rethrown; any other Exception is logged and dropped.
    try {
        Addons.alDia(u)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("PlayerStream", "Addon ${Addons.sitio(u)}: ${e.message}")
    }
}
