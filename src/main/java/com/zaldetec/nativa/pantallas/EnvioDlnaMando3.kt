/*
 * Delegates to EnvioDlna.ponerPista with the send and the TV track.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaMando3(en: EnvioDlna.Envio, tele: PistaTele) =
                EnvioDlna.ponerPista(en, tele)
