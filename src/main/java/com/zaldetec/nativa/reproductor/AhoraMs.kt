/*
 * Keeps a Compose produced state at the current epoch time in milliseconds, refreshed every 15
 * seconds.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun ahoraMs(scope: ProduceStateScope<Long>) {
    while (true) { scope.value = System.currentTimeMillis(); delay(15_000) }
}
