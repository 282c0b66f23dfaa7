/*
 * Refreshes each addon URL in order, one after another; a failure on one URL is logged and the
 * rest still run.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import java.util.concurrent.CancellationException

suspend fun cargarUrls(sinMirar: List<String>) {
    sinMirar.forEach { u ->
        try {
            Addons.alDia(u)
        } catch (e: CancellationException) {
            // Cancellation ends the loop early.
            throw e
        } catch (e: Exception) {
            Log.w("PlayerStream", "Addon ${Addons.sitio(u)}: ${e.message}")
        }
    }
}
