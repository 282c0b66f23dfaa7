/*
 * Suspending wrapper passing both arguments unchanged to EnvioDlna.recargarConTodos.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaAlTenerTodos2(envio: EnvioDlna.Envio, t: EnvioDlna.SubsArchivo) { EnvioDlna.recargarConTodos(envio, t) }
