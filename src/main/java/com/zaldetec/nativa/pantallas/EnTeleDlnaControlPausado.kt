package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ¿Está el TV en PAUSA de verdad? (el transport-info dice PAUSED_PLAYBACK). Un fallo de red
 *  cuenta como no pausado. */
suspend fun EnTeleDlna.TeleDlna.pausado(): Boolean = withContext(Dispatchers.IO) {
    val s = EnTeleDlna.respuesta(this@pausado, "GetTransportInfo") ?: return@withContext false
    // Only PAUSED_PLAYBACK counts; STOPPED, PLAYING or a missing state read as not paused.
    EnTeleDlna.etiqueta(s, "CurrentTransportState") == "PAUSED_PLAYBACK"
}
