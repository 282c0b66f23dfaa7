/*
 * Suspending wrapper handing envio and posMs straight to EnvioDlna.convertido.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaEnviar1(en: EnvioDlna.Envio, posMs: Long) { EnvioDlna.convertido(en, posMs) }
