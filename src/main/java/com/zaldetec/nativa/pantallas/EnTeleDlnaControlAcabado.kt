package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ¿Ha acabado el vídeo en el TV? El transport-info dice STOPPED/NO_MEDIA al terminar. Un fallo
 *  de red NO cuenta como acabado. */
suspend fun EnTeleDlna.TeleDlna.acabado(): Boolean = withContext(Dispatchers.IO) {
    // A failed request returns false, so a network error never ends playback early.
    val s = EnTeleDlna.respuesta(this@acabado, "GetTransportInfo") ?: return@withContext false
    // Any other state, such as PLAYING, PAUSED_PLAYBACK or a missing tag, counts as not finished.
    EnTeleDlna.etiqueta(s, "CurrentTransportState") in setOf("STOPPED", "NO_MEDIA_PRESENT")
}
