/*
 * Calls EnTeleDlna.parar on en.t and ignores every other field of the send.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaNoPide(en: EnvioDlna.Envio) {
                EnTeleDlna.parar(en.t)
            }
