/*
 * Shows the app a notice asking the user to send the video again.
 */
package com.zaldetec.nativa.pantallas

internal suspend fun envioDlnaRecargarEn(en: EnvioDlna.Envio) {
            en.app.avisar("La tele no ha vuelto a poner el vídeo: envíalo otra vez.", true)
        }
