/*
 * Tells the Sincro.alLlegar listener, if set, that only perfiles changed.
 */
package com.zaldetec.nativa.datos

internal suspend fun avisarPerfiles() {
    Sincro.alLlegar?.invoke(setOf("perfiles"))
}
