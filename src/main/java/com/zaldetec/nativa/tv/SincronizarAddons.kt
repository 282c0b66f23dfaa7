package com.zaldetec.nativa.tv

import kotlinx.coroutines.sync.withLock

/**
 * Borra las fuentes de complementos que ya no están: las de [fuera] y, si llega
 * [todos], las guardadas con prefijo "addon_" que no figuran en él. Si borró
 * alguna, recompone el cruce, olvida la caché de canales y sube la versión.
 */
internal suspend fun sincronizarAddons(
    fuera: List<String>,
    todos: Set<String>?,
) {
    val sobran =
        (
            fuera +
                if (todos == null) {
                    emptyList()
                } else {
                    // If the stored sources can't be read, only the ones in fuera are removed.
                    try {
                        Tv.base.fuentesGuardadas()
                            .filter { it.startsWith("addon_") && it !in todos }
                    } catch (_: Exception) {
                        emptyList()
                    }
                }
        ).toSet().toList()
    if (sobran.isEmpty()) return
    // Deleting and re-crossing happen under the same lock, so no other turn sees the sources half
    // removed.
    Tv.turno.withLock {
        sobran.forEach { Tv.base.borrarFuente(it) }
        Tv.cruzarYa()
    }
    Canales.olvidar()
    Tv.version++
}
