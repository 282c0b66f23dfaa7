/*
 * Calls EnTeleDlna.parar on en.t and leaves the rest of the send unused.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaNoVa2(en: EnvioDlna.Envio) {
                    EnTeleDlna.parar(en.t)
                }
