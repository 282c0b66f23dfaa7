/*
 * Waits four seconds without blocking the thread, then calls despertar.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.delay

internal suspend fun Seguimiento.esperarYDespertar() {
    delay(4000)
    despertar()
}
