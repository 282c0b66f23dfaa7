/*
 * Starts one coroutine per link in aMirar in the caller's scope, each running DeUsenetProbar with
 * the same semaphore, cloud list, EnVivo state and enNube map.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.usenet.UsenetEnlaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class DeUsenetLanzar(
    private val aMirar: List<Enlace>, private val aLaVez: Semaphore,
    private val u: UsenetEnlaces, private val nube: List<Pair<NubeNzb.Servicio, String>>,
    private val v: Enlaces.EnVivo,
    private val enNube: Map<String, String>,
) {
    /**
     * Returns as soon as every launch is queued; the checks finish later, and the shared semaphore
     * limits how many probes run at once.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        aMirar.forEach { e ->
            scope.launch {
                DeUsenetProbar(aLaVez, u, e, nube, v, enNube).invoke()
            }
        }
    }
}
