package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Las personas en común halladas: una consulta por persona, todas en PARALELO.
 */
suspend fun CoroutineScope.personasEnComunHalladas(
    peso: LinkedHashMap<Int, Double>,
): List<Pair<Int, *>> = peso.keys.map { qp ->
    async { qp to ParecidasLibres.PAPELES.map {
        "${it.first}=Q$qp" }.let { Libre.qPorVarias(it) } }
}.map { it.await() }
