/*
 * Clears the torrent cache on the IO dispatcher through LimpiarCache, which also refreshes ocupa,
 * then tells the user how much space was freed.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BorrarCacheTorrents(private val app: App, private val ocupa: MutableState<Long?>) {
    suspend operator fun invoke() {
        // libres is in bytes; the shift by 20 truncates, so 3,000,000 bytes shows as 2 MB and
        // anything under 1 MB shows 0.
        val libres: Long = withContext(Dispatchers.IO) { LimpiarCache(ocupa).invoke() }
        // Bytes a MB
        app.avisar("Caché de torrents borrada: " + (libres shr 20) + " MB.")
    }
}
