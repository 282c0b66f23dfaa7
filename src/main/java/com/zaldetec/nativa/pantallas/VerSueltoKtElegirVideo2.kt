package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Traducir
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pide elegir uno de los vídeos, ordenados de mayor a menor tamaño; null si se cancela. */
private suspend fun elegirVideo(ficheros: List<Pair<String, Long>>, videos: List<Int>, app: App): Int? {
    val r = CompletableDeferred<Int?>()
    withContext(Dispatchers.Main) {
        // Largest file first; orden maps each shown position back to its index in ficheros, which
        // alElegir returns.
        val orden = videos.sortedByDescending { ficheros[it].second }
        val items = orden.map { i ->
            val fichero = ficheros[i]
            val nombre = fichero.first.substringAfterLast('/')
            // Decimal gigabytes: 1_500_000_000 bytes shows as 1.50 GB.
            val gb = fichero.second / 1_000_000_000.0
            "$nombre  ·  ${"%.2f".format(gb)} GB"
        }

        app.lista(
            titulo = Traducir.t("Elige el vídeo"),
            items = items,
            seleccionado = -1,
            plegadoInicial = false,
            enCancelar = {
                app.nav.alcance.launch {
                    delay(150)
                    r.complete(null)
                }
            },
            alElegir = { pos -> r.complete(orden[pos]) }
        )
    }
    // Suspends until the list reports a choice or a cancel.
    return r.await()
}
