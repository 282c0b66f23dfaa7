/*
 * Returns the result of EnvioDlna.cambiar for the send at pos, with the flag set to true.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaRecargarEnOk(en: EnvioDlna.Envio, pos: Long) =
                EnvioDlna.cambiar(en, pos, true)
