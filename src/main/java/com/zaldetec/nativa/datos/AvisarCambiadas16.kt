/*
 * Hands changed table names to Sincro.alLlegar; nothing runs when no listener is set.
 */
package com.zaldetec.nativa.datos

internal suspend fun avisarCambiadasOtraVez(cambiadas: Set<String>) {
    Sincro.alLlegar?.invoke(cambiadas)
}
