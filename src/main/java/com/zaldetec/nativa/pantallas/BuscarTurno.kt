package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Una búsqueda por turno: solo la búsqueda del turno vigente apaga [EstadoExplorar.buscando]. */
internal suspend fun EstadoExplorar.buscarTurno() {
    turno += 1
    val miTurno = turno
    buscando = true
    try {
        // La consulta corre en NonCancellable para que una cancelación a medio recorrido
        // no deje resultados a medias.
        withContext(NonCancellable) { buscarEnContexto(miTurno) }
    } finally {
        // A newer call raised turno, so a stale search finishing late never clears buscando.
        if (turno == miTurno) buscando = false
    }
}
