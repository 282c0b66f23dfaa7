/*
 * Pauses the player after a 400 ms wait, and cancelling during the wait prevents the pause.
 */
package com.zaldetec.nativa.reproductor

import kotlinx.coroutines.delay

internal suspend fun pausarTras400(rep: Reproductor) { delay(400); rep.pausar() }
