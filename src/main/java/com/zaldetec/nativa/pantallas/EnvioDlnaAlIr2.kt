/*
 * Suspending wrapper passing envio and archivo unchanged to EnvioDlna.recargarPorSalto.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaAlIr2(envio: EnvioDlna.Envio, archivo: EnvioDlna.SubsArchivo) { EnvioDlna.recargarPorSalto(envio, archivo) }
