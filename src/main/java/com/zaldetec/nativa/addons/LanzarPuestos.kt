/*
 * Starts one coroutine per addon in the receiver scope, each running a PedirAlAddon that shares
 * the same pruebas list, pendientes counter and key.
 */
package com.zaldetec.nativa.addons

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Manda una coroutine por addon. */
fun CoroutineScope.pedirBuscar(addons: List<AddonPuesto>, v: Enlaces.EnVivo,
    imdb: String?, temporada: Int?, episodio: Int?,
    pruebas: ArrayList<Job>, pendientes: Ref.IntRef, clave: String) {
    // Returns once every coroutine is launched, without awaiting any.
    addons.forEach { puesto ->
        launch { PedirAlAddon(puesto, v, imdb, temporada, episodio, pruebas, pendientes, clave)(this) }
    }
}
