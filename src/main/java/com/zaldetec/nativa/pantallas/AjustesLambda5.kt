package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.CompletableDeferred

/** Reparte según [tipo] entre las lambdas de preguntarAlSalir y avisoTorrent. */
class AjustesLambda5(
    private val deferred: CompletableDeferred<String?>,
    private val tipo: Int,
) : Function0<Unit> {
    /**
     * Only 0 picks alSalirAccion; every other tipo, negatives included, runs avisoTorrentAccion.
     */
    override fun invoke() = when (tipo) {
        0 -> alSalirAccion(deferred)
        else -> avisoTorrentAccion(deferred)
    }
}
