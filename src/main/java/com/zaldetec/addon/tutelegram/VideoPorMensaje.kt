/*
 * Sorts Telegram videos in ascending order of the value AddonTuTelegram.mensajeDe gives each.
 */
package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.VideoDeTelegram

// Ordena los vídeos por su mensaje.
class VideoPorMensaje : Comparator<VideoDeTelegram> {
    /**
     * a comes before b here, so the order is ascending.
     */
    override fun compare(a: VideoDeTelegram, b: VideoDeTelegram) =
        compareValues(AddonTuTelegram.mensajeDe(a), AddonTuTelegram.mensajeDe(b))
}
