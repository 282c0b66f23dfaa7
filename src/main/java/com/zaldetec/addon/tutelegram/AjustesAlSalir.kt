/*
 * When the Compose effect is disposed, the trimmed id and hash are compared with the pair in
 * puesta; if they differ, the key is stored and a reconnect is launched on the given scope.
 */
package com.zaldetec.addon.tutelegram

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Si sales del menú con las claves cambiadas, las guarda y reconecta. */
class AjustesAlSalir(
    private val apiId: MutableState<String>,
    private val apiHash: MutableState<String>,
    private val alcance: CoroutineScope,
    private val puesta: MutableState<Pair<String, String>?>,
    private val tg: TelegramDeAddon,
) : DisposableEffectResult {
    override fun dispose() {
        val id = apiId.value.trim()
        val hash = apiHash.value.trim()
        val nueva = id to hash
        // Pair equality on trimmed text, so ("123 ", "abc") against puesta ("123", "abc") counts
        // as unchanged and does nothing.
        if (nueva != puesta.value) {
            AddonTuTelegram.ponerLlave(id, hash)
            // dispose cannot suspend, so the suspending reconnect runs as a coroutine in alcance.
            alcance.launch { AddonTuTelegram.reconectarAlCambiar(tg) }
        }
    }
}
