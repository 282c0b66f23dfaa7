/*
 * Hands the send and its millisecond position to EnvioDlna.convertido.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaNoVa(en: EnvioDlna.Envio, posMs: Long) {
                EnvioDlna.convertido(en, posMs)
            }
