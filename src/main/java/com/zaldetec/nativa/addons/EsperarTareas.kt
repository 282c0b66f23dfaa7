package com.zaldetec.nativa.addons

import kotlinx.coroutines.Deferred

// Espera a que acaben (no cancela las que queden).
private suspend fun esperarTareas(tareas: List<Deferred<*>>) {
    for (t in tareas) {
        // The first failed task rethrows here, and later ones are left unawaited.
        t.await()
    }
}
