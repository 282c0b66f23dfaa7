package com.zaldetec.nativa.datos

import kotlinx.coroutines.Deferred

/** espera la vuelta y devuelve su resultado (pasa el error al que la lanzo). */
internal suspend fun esperarVuelta(vuelta: Deferred<Boolean>): Boolean = vuelta.await()
