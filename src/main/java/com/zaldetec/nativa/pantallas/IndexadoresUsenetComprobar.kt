/*
 * Tests one Usenet indexer on the IO dispatcher and writes its success or failure text into slot i
 * of a shared result list.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.addons.ConexionUsenet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun indexadoresUsenetComprobar(
    i: Int,
    dicen: SnapshotStateList<InfoTexto?>,
    este: ConexionUsenet.Indexador
) {
    val msg = withContext(context = Dispatchers.IO) {
        ConexionUsenet.probarIndexador(este)
    }
    // With i = 3 and dicen of size 2, the guard below drops the result instead of throwing.
    val res = if (msg == null) bien() else mal(msg)
    // The list may have shrunk while the check was running
    if (i < dicen.size) dicen[i] = res
}
