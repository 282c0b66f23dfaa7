/*
 * Checks one Usenet link and hands the result to DeUsenetPoner. The probe runs while holding a
 * permit from the shared semaphore. The stored health reason from UsenetEnlaces then decides
 * whether to try the cloud route, and the outcome is logged.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.usenet.UsenetEnlaces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal class DeUsenetProbar(
    private val aLaVez: Semaphore, private val u: UsenetEnlaces, private val e: Enlace,
    private val nube: List<Pair<NubeNzb.Servicio, String>>, private val v: Enlaces.EnVivo,
    private val enNube: Map<String, String>,
) {
    suspend operator fun invoke() {
        // The permit covers only Enlaces.probar and is released before the lookup and UI work.
        val bueno = aLaVez.withPermit { Enlaces.probar(e) }
        // A null nzb is looked up as "", and a missing record gives an empty reason.
        val veredicto = u.saludGuardada(e.nzb.orEmpty())?.motivo ?: ""
        // Example: bueno false, one cloud service and an empty reason give porNube true; a reason
        // containing "contraseña" blocks the cloud route.
        val porNube = bueno != true && nube.isNotEmpty() && !veredicto.contains("contraseña")
        // The log keeps at most 80 characters of the file name, and an empty reason shows as "no
        // se sabe ahora".
        Log.i(
            "PlayerStream",
            "Usenet: ${e.fichero.take(80)}: ${
                if (bueno == true) "se enseña" else veredicto.ifEmpty { "no se sabe ahora" }
            }${
                if (porNube) " → por la nube" else ""
            }"
        )
        // El estado de la vista se cambia en el hilo principal.
        withContext(Dispatchers.Main) {
            DeUsenetPoner(bueno, v, e, porNube, enNube).invoke()
        }
    }
}
