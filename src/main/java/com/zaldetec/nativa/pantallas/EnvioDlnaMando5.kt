/*
 * Delegates to EnvioDlna.alIr and passes both the send and l unchanged.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaMando5(en: EnvioDlna.Envio, l: Long) =
                EnvioDlna.alIr(en, l)
